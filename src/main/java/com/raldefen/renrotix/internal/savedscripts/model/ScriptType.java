/*
 * Lists the kinds of saved script, each with a display label. Predicates group the kinds for
 * callers, and getCodeLanguage picks the syntax used to show the script.
 */
package com.raldefen.renrotix.internal.savedscripts.model;

import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;

public enum ScriptType {
    soql("Soql"),
    apex("Apex"),
    sosl("Sosl"),
    insert("DML Insert"),
    update("DML Update"),
    delete("DML Delete"),
    undelete("DML Undelete"),
    purge("DML Purge"),
    rest("Rest API"),
    metadata_deploy("Metadata Deploy"),
    metadata_retrieve("Metadata Retrieve"),
    non_apex("Non Apex");

    private String label;

    private ScriptType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isApex() {
        if (this == apex) {
            return true;
        }
        return false;
    }

    public boolean isRest() {
        if (this == rest) {
            return true;
        }
        return false;
    }

    public boolean isMetadataRetrieve() {
        if (this == metadata_retrieve) {
            return true;
        }
        return false;
    }

    public boolean isMetadataDeploy() {
        if (this == metadata_deploy) {
            return true;
        }
        return false;
    }

    public boolean isSoql() {
        if (this == soql) {
            return true;
        }
        return false;
    }

    public boolean isSosl() {
        if (this == sosl) {
            return true;
        }
        return false;
    }

    /**
     * True for every type except apex and rest, so the DML, metadata and non_apex types also count
     * as queries.
     */
    public boolean isQuery() {
        if (this != apex && this != rest) {
            return true;
        }
        return false;
    }

    public boolean isUpdate() {
        if (this == update) {
            return true;
        }
        return false;
    }

    public boolean isDelete() {
        if (this == delete) {
            return true;
        }
        return false;
    }

    public boolean isUndelete() {
        if (this == undelete) {
            return true;
        }
        return false;
    }

    public boolean isPurge() {
        if (this == purge) {
            return true;
        }
        return false;
    }

    public CodeLanguage getCodeLanguage() {
        if (this == apex) {
            return CodeLanguage.apex;
        }

        if (this == rest) {
            return CodeLanguage.json;
        }

        // Every type other than apex and rest, including DML and metadata, is shown with sfsql
        // highlighting.
        return CodeLanguage.sfsql;
    }

    public boolean isDml() {
        // Insert is not included, so insert.isDml() returns false.
        if (this == update || this == delete || this == purge || this == undelete) {
            return true;
        }
        return false;
    }

    public boolean isNonApex() {
        if (this == non_apex) {
            return true;
        }
        return false;
    }

}
