/*
 * Holds one saved pick for an open-resource search: a connection id, whether the pick was an
 * sobject or a metadata file, and a file name. The class is marked JsonSerializable, and each
 * setter returns this so that calls can chain.
 */
package com.raldefen.renrotix.internal.openresource.model;

import com.raldefen.common.core.json.JsonSerializable;

public class OpenResourceSavedEntry implements JsonSerializable {
    public static enum Type {
        sobject, metadata_file;

        /**
         * Returns true only for the sobject constant, and false for metadata_file.
         */
        public boolean isSobject() {
            if(this == sobject) return true;

            return false;
        }
    }

    private String connectionId;

    private Type type;

    private String fileName;

    public String getConnectionId() {
        return connectionId;
    }

    public OpenResourceSavedEntry setConnectionId(String connectionId) {
        this.connectionId = connectionId;

        return this;
    }

    public Type getType() {
        return type;
    }

    public OpenResourceSavedEntry setType(Type type) {
        this.type = type;

        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public OpenResourceSavedEntry setFileName(String name) {
        this.fileName = name;

        return this;
    }
}
