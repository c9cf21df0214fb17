/*
 * Holds one access of a metadata file under a connection as a mutable bean whose setters return
 * the same instance, so calls chain, as in new
 * RecentMetadataEntry().setConnectionId(id).setFileName(name).setAccessedAt(now).
 */
package com.raldefen.renrotix.internal.view.recentmetadata.model;

import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * A recently opened metadata file of a connection. Entries are equal when connection id and file
 * name are equal.
 */
public class RecentMetadataEntry {
    private String connectionId;
    private String fileName;
    /**
     * Left out of equals and hashCode, so two entries for one file with different access times
     * compare equal.
     */
    private ZonedDateTime accessedAt;

    public String getConnectionId() {
        return connectionId;
    }

    public RecentMetadataEntry setConnectionId(String connectionId) {
        this.connectionId = connectionId;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public RecentMetadataEntry setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ZonedDateTime getAccessedAt() {
        return accessedAt;
    }

    public RecentMetadataEntry setAccessedAt(ZonedDateTime accessedAt) {
        this.accessedAt = accessedAt;
        return this;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares; nulls are allowed by Objects.hash.
        return Objects.hash(connectionId, fileName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison means a subclass instance never equals a plain entry.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RecentMetadataEntry other = (RecentMetadataEntry) obj;
        return Objects.equals(connectionId, other.connectionId) && Objects.equals(fileName, other.fileName);
    }
}
