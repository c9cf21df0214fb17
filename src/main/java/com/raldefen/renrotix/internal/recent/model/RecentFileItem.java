/*
 * Holds one path plus a folder flag, with fluent setters that return the item for chaining.
 * hashCode and equals use only the path, so the folder flag never affects identity.
 */
package com.raldefen.renrotix.internal.recent.model;

import java.util.Objects;

/**
 * A recently opened file or folder. Two items are equal when their paths are equal.
 */
public class RecentFileItem {
    private String file;
    private boolean folder;

    private RecentFileItem() {
    }

    public RecentFileItem(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    /**
     * Changing the path changes the hash, so an item must not be given a new path while it sits in
     * a hash set or is a map key.
     */
    public RecentFileItem setFile(String file) {
        this.file = file;
        return this;
    }

    public RecentFileItem setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(file);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(file, ((RecentFileItem) obj).file);
    }
}
