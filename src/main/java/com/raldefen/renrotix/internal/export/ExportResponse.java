/*
 * Holds what an export returns: a text value and, for Gsheet exports, the sheet URL that doExport
 * shows to the user.
 */
package com.raldefen.renrotix.internal.export;

public class ExportResponse {

    private String text;

    private String gsheetUrl;

    public String getText() {
        return text;
    }

    /**
     * Chained setter; the value passed as file is stored as the text.
     */
    public ExportResponse setText(String file) {
        this.text = file;
        return this;
    }

    public String getGsheetUrl() {
        return gsheetUrl;
    }

    public ExportResponse setGsheetUrl(String gsheetUrl) {
        this.gsheetUrl = gsheetUrl;
        return this;
    }
}
