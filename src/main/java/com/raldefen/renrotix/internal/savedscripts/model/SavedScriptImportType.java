/*
 * Lists the choices for handling an imported saved script, each with the label shown for it in the
 * UI.
 */
package com.raldefen.renrotix.internal.savedscripts.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum SavedScriptImportType implements UILabelProvider {
    ignore("Ignore"),
    overwrite("Overwrite"),
    addDuplicate("Add Duplicate");

    private String label;

    private SavedScriptImportType(String label) {
        this.label = label;
    }

    public String getUILabel() {
        return label;
    }
}
