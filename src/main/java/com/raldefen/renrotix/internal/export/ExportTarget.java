/*
 * Names where an export goes, a file, the clipboard or a Google Sheet, with one predicate per
 * target; ExportManager branches on isFile and isGsheet.
 */
package com.raldefen.renrotix.internal.export;

public enum ExportTarget {
    file, clipboard, gsheet;

    public boolean isClipboard() {
        if (this == ExportTarget.clipboard) {
            return true;
        }
        return false;
    }

    public boolean isGsheet() {
        if (this == ExportTarget.gsheet) {
            return true;
        }
        return false;
    }

    public boolean isFile() {
        if (this == ExportTarget.file) {
            return true;
        }
        return false;
    }
}
