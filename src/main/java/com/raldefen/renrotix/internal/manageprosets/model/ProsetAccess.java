/*
 * Public-field row that pairs a proset's name and type with one resource and its access.
 */
package com.raldefen.renrotix.internal.manageprosets.model;

public class ProsetAccess {
    public String name;
    public String type;

    public String accesId;
    public String parent;
    public String resourceName;
    public String resourceType;
    public String access;

}
