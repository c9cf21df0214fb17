/*
 * Describes one field of an object for the security screens: object and field names and labels, a
 * full name and a readonly flag. Display labels are built on first use and cached.
 * GlobalFieldSecurityInfo uses the full name as the key when merging fields from different
 * connections.
 */
package com.raldefen.renrotix.internal.compareprosets.fields.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

public class SecurityField implements UILabelProvider
{
    private String sobjectName;
    private String sobjectLabel;
    private String name;
    private String label;

    /**
     * Used as the key that makes two fields count as the same when merging across connections.
     */
    private String fullName;

    /**
     * Caches for the two label getters, filled on first call.
     */
    private String uiLabel;
    private String fieldUILabel;
    private boolean readonly;

    public String getSobjectName()
    {
        return this.sobjectName;
    }

    public SecurityField setSobjectName(String sobjName)
    {
        this.sobjectName = sobjName;
        return this;
    }

    public String getSobjectLabel()
    {
        return this.sobjectLabel;
    }

    public SecurityField setSobjectLabel(String sobjLabel)
    {
        this.sobjectLabel = sobjLabel;
        return this;
    }

    public String getName()
    {
        return this.name;
    }

    public SecurityField setName(String fieldName)
    {
        this.name = fieldName;
        return this;
    }

    public String getLabel()
    {
        return this.label;
    }

    public SecurityField setLabel(String fieldLabel)
    {
        this.label = fieldLabel;
        return this;
    }

    public String getFullName()
    {
        return this.fullName;
    }

    public SecurityField setFullName(String field)
    {
        this.fullName = field;
        return this;
    }

    @Override
    public String getUILabel()
    {
        // Built once: sobjectName "Account" and field label "Account Name (Name)" give "[Account]
        // Account Name (Name)". Setters called after this do not change the cached value.
        if (uiLabel == null)
            uiLabel = '[' + this.sobjectName + "] " + getFieldUILabel();
        return uiLabel;
    }

    public String getFieldUILabel()
    {
        if (fieldUILabel == null)
        {

            // A blank label gives only the name, "Name". Label "Account Name" gives "Account Name
            // (Name)".
            fieldUILabel = Dtils.isBlank(this.label) ? this.name
                : this.label + " (" + this.name + ')';
        }
        return fieldUILabel;
    }

    public boolean isReadonly()
    {
        return this.readonly;
    }

    public SecurityField setReadonly(boolean readonly)
    {
        this.readonly = readonly;
        return this;
    }
}
