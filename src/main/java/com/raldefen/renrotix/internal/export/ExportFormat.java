/*
 * Lists the formats records can be exported in, each pairing a display name with a file extension
 * that ExportManager adds to file names through getExtnWithDot.
 */
package com.raldefen.renrotix.internal.export;

public enum ExportFormat {
    CSV("CSV File", "csv"),
    TSV("TSV File", "tsv"),
    Excel("Excel", "xlsx"),
    HTML("Html File", "html"),
    JSON("Json File", "json"),
    TEXT("Text File", "txt"),
    /**
     * TEXT and TEXT_TABLE share the txt extension, so the extension alone does not tell these two
     * formats apart.
     */
    TEXT_TABLE("Text Table File", "txt"),
    WIKI("Wiki File", "wiki"),
    XML("Xml File", "xml");

    private String name = null;
    private String extn = null;

    private ExportFormat(String name, String extn) {
        this.name = name;
        this.extn = extn;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same dotted extension as getExtnWithDot, e.g. ".csv" for CSV.
     */
    public String getFilter() {
        return "." + extn;
    }

    public String getExtn() {
        return extn;
    }

    public String getExtnWithDot() {
        return "." + extn;
    }

    public boolean isExcel() {
        if (this == ExportFormat.Excel) {
            return true;
        } else {
            return false;
        }
    }
}
