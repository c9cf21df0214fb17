/*
 * Holds the mutable list of URL entries that the service saves and the dialog edits.
 */
package com.raldefen.renrotix.internal.urls.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UrlEntries {
    private List<UrlEntry> entries = new ArrayList<>();

	public List<UrlEntry> getEntries() {
		return entries;
	}

	public UrlEntries setEntries(List<UrlEntry> entries) {
		this.entries = entries;
		return this;
	}

	public void addEntry(UrlEntry entry) {
		entries.add(entry);
	}

	public void delete(List<UrlEntry> selections) {
		// Builds a new list without every entry that List.contains finds in selections, so
		// matching is by equals, and code holding the old list sees no change.
		entries = entries.stream().filter(e -> !selections.contains(e)).collect(Collectors.toList());
	}
}
