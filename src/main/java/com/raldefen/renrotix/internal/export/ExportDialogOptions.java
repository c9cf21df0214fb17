package com.raldefen.renrotix.internal.export;

///
/// Various configurable properties of the export dialog
///
public class ExportDialogOptions {

    // Show Fields Selection options
    private boolean showFields = true;

    // Show Records Selection options - Selected/All
    private boolean showRecords = true;

    // Show clipboard as an export option
    private boolean showClipboard = true;

    /**
     * All three default to true, so a plain instance shows everything. Hiding fields or records
     * makes the dialog export all of them.
     */
    public boolean isShowFields() {
        return this.showFields;
    }

    public ExportDialogOptions setShowFields(boolean showFields) {
        this.showFields = showFields;
        return this;
    }

    public boolean isShowRecords() {
        return this.showRecords;
    }

    public ExportDialogOptions setShowRecords(boolean showRecords) {
        this.showRecords = showRecords;
        return this;
    }

    public boolean isShowClipboard() {
        return this.showClipboard;
    }

    public ExportDialogOptions setShowClipboard(boolean showClipboard) {
        this.showClipboard = showClipboard;
        return this;
    }
}
