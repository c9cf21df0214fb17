/*
 * Keeps the list of preview field entries, which can be added to, replaced or pruned. delete
 * builds a new list holding only the entries not contained in the given list, so every equal
 * occurrence is removed.
 */
package com.raldefen.renrotix.internal.recordpreview.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecordPreviewSettings {

	private List<RecordPreviewFields> entries = new ArrayList<>();

	public List<RecordPreviewFields> getEntries() {
		return entries;
	}

	public RecordPreviewSettings setEntries(List<RecordPreviewFields> entries) {
		this.entries = entries;
		return this;
	}
	
	public void addEntry(RecordPreviewFields entry) {
		entries.add(entry);
	}
	
	/**
	 * Reassigns the field to a new list instead of changing the old one, so a list obtained
	 * earlier from getEntries does not see the deletion.
	 */
	public void delete(List<RecordPreviewFields> entries) {
		this.entries = this.entries.stream().filter(e -> !entries.contains(e)).collect(Collectors.toList());
	}
	
	
	
}
