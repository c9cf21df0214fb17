/*
 * Keeps search requests most recent first: add moves a repeated request to the front, compact
 * trims the list to its first 100 entries, and clear empties it.
 */
package com.raldefen.renrotix.internal.metadata.search.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class MetadataSearchHistoryContent {
    private List<MetadataSearchRequest> entries = new ArrayList<>();

    public List<MetadataSearchRequest> getEntries() {
        return entries;
    }

    public MetadataSearchHistoryContent setEntries(List<MetadataSearchRequest> entries) {
        this.entries = entries;
        return this;
    }

    /**
     * remove relies on MetadataSearchRequest.equals, so an equal earlier entry is dropped before
     * the request is reinserted at index 0.
     */
    public void add(MetadataSearchRequest req) {
        entries.remove(req);
        entries.add(0, req);
    }

    public void compact() {
        if (entries.isEmpty())
            return;
        entries = Lists.partition(entries, 100).get(0);
    }

    public void clear() {
        entries.clear();
    }
}
