/*
 * Holds one permission record for one field: its read and edit flags, the connection it came from
 * and a list of error messages. Setters return the same instance so calls can be chained. The
 * flags drive the derived checks isNoAccess and getAccessCode, and deepClone copies the record
 * while keeping the same connection.
 */
package com.raldefen.renrotix.internal.compareprosets.fields.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class FieldPermission
{
    /**
     * Marked transient, so deepClone puts the connection back by hand after the JSON copy.
     */
    private transient Connection connection;
    private String id;
    private String field;
    private String permsetId;

    private boolean read;
    private boolean edit;
    private List<String> errors = new ArrayList<>();

    public FieldPermission()
    {
    }

    public String getId()
    {
        return id;
    }

    public FieldPermission setId(String id)
    {
        this.id = id;
        return this;
    }

    public String getPermsetId()
    {
        return permsetId;
    }

    public FieldPermission setPermsetId(String permId)
    {
        this.permsetId = permId;
        return this;
    }

    public boolean isRead()
    {
        return this.read;
    }

    public FieldPermission setRead(boolean read)
    {
        this.read = read;
        return this;
    }

    public boolean isEdit()
    {
        return this.edit;
    }

    public FieldPermission setEdit(boolean edit)
    {
        this.edit = edit;
        return this;
    }

    public List<String> getErrors()
    {
        return this.errors;
    }

    public FieldPermission setErrors(List<String> errors)
    {
        this.errors = errors;
        return this;
    }

    /**
     * Empties the list in place, so a list obtained earlier from getErrors becomes empty too.
     */
    public void clearErrors()
    {
        this.errors.clear();
    }

    /**
     * True only when neither flag is set; read=false, edit=true counts as having access.
     */
    public boolean isNoAccess()
    {
        if (!this.read && !this.edit)
            return true;
        return false;
    }

    /**
     * Edit wins over read: edit=true with read=false still gives "U". Both false gives the empty
     * string, the case isNoAccess reports.
     */
    public String getAccessCode()
    {
        if (this.edit)
            return "U";
        if (this.read)
            return "R";
        return "";
    }

    /**
     * Depends only on the list having entries, not on the flags.
     */
    public boolean isErrored()
    {
        return !this.errors.isEmpty();
    }

    public Connection getConnection()
    {
        return this.connection;
    }

    public FieldPermission setConnection(Connection connection)
    {
        this.connection = connection;
        return this;
    }

    public FieldPermission deepClone()
    {
        // The copy shares this connection object rather than a copy of it.
        FieldPermission newThis = JsonMapper.INSTANCE.deepClone(this);
        newThis.setConnection(this.connection);
        return newThis;
    }

    public String getField()
    {
        return this.field;
    }

    public FieldPermission setField(String field)
    {
        this.field = field;
        return this;
    }

    @Override
    public String toString()
    {
        // With no access the code part is empty, for example "FieldPermission [Name ]".
        return new StringBuilder("FieldPermission [").append(this.field).append(" ")
            .append(getAccessCode()).append("]").toString();
    }
}
