/*
 * Bundles, for one connection, the prosets, the fields and the field permissions loaded together.
 * GlobalFieldSecurityInfo stores one of these per connection and merges their lists. Setters
 * return this for chaining.
 */
package com.raldefen.renrotix.internal.compareprosets.fields.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.List;

public class FieldSecurityInfo
{
    private List<FieldPermission> permissions;
    private List<SecurityField> fields;

    private List<Proset> prosets;

    public FieldSecurityInfo()
    {
    }

    /**
     * The access argument becomes the permissions list. The lists are stored as given, not copied.
     */
    public FieldSecurityInfo(List<Proset> prosets, List<SecurityField> fields,
        List<FieldPermission> access)
    {
        this.prosets = prosets;
        this.fields = fields;
        this.permissions = access;
    }

    public List<FieldPermission> getPermissions()
    {
        return this.permissions;
    }

    public FieldSecurityInfo setPermissions(List<FieldPermission> access)
    {
        this.permissions = access;
        return this;
    }

    public List<SecurityField> getFields()
    {
        return this.fields;
    }

    /**
     * The argument is a list of fields despite its name.
     */
    public FieldSecurityInfo setFields(List<SecurityField> sobjects)
    {
        this.fields = sobjects;
        return this;
    }

    public List<Proset> getProsets()
    {
        return this.prosets;
    }

    public FieldSecurityInfo setProsets(List<Proset> prosets)
    {
        this.prosets = prosets;
        return this;
    }
}
