/*
 * Wraps the list of recent object entries. The list starts empty, and setEntries swaps in the
 * given list by reference.
 */
package com.raldefen.renrotix.internal.view.recentobjects.model;

import java.util.ArrayList;
import java.util.List;

public class RecentObjectsContent {
	
	private List<RecentObjectEntry> entries = new ArrayList<>();

	public List<RecentObjectEntry> getEntries() {
		return entries;
	}
	
	public RecentObjectsContent setEntries(List<RecentObjectEntry> entries) {
		this.entries = entries;
		return this;
	}
}
