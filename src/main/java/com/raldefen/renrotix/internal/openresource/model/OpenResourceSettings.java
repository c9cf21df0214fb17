/*
 * Carries two search toggles, one for objects and one for metadata, both true until a setter turns
 * one off; each setter returns this so that calls can chain.
 */
package com.raldefen.renrotix.internal.openresource.model;

import com.raldefen.common.core.json.JsonSerializable;

public class OpenResourceSettings implements JsonSerializable {

    private boolean searchObjects = true;

    private boolean searchMetadata = true;

    public boolean isSearchObjects() {
        return searchObjects;
    }

    public OpenResourceSettings setSearchObjects(boolean showObjects) {
        this.searchObjects = showObjects;

        return this;
    }

    public boolean isSearchMetadata() {
        return searchMetadata;
    }

    public OpenResourceSettings setSearchMetadata(boolean showMetadata) {
        this.searchMetadata = showMetadata;

        return this;
    }
}
