/*
 * Object search depth: fields are searched at the two deeper levels, relationships only at the
 * deepest.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

public enum ExplorerObjectSearchLevelType { objects, objects_fields, objects_fields_relationships   ;

    public boolean isSearchFields() {
        return this == objects_fields || this == objects_fields_relationships;
    }

    public boolean isSearchRels() {
        return this == objects_fields_relationships;
    }
}
