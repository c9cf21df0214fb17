/*
 * Holds the serialized recent-metadata list, newest first, and the service replaces it whole when
 * trimming.
 */
package com.raldefen.renrotix.internal.view.recentmetadata.model;

import java.util.ArrayList;
import java.util.List;

public class RecentMetadataContent {
    private List<RecentMetadataEntry> entries = new ArrayList<>();

    public List<RecentMetadataEntry> getEntries() {
        return entries;
    }

    public RecentMetadataContent setEntries(List<RecentMetadataEntry> entries) {
        this.entries = entries;
        return this;
    }

}
