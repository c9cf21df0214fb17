/*
 * Lists the two kinds of global path location, file system and Google Drive, each with the text
 * that getUILabel shows.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum GlobalPathType implements UILabelProvider {
    file_system("File System"),
    google_drive("Google Drive");

    private String label;

    GlobalPathType(String label) {
        this.label = label;
    }

    public boolean isFileSystem() {
        if (this == file_system)
            return true;
        return false;
    }

    public boolean isGoogleDrive() {
        if (this == google_drive)
            return true;
        return false;
    }

    @Override
    public String getUILabel() {
        return label;
    }
}
