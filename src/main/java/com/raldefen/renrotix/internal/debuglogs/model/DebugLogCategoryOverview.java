/*
 * Holds the per-category timing items and their summary rows for one log, and exposes both lists
 * directly without copying them.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import java.util.ArrayList;
import java.util.List;

public class DebugLogCategoryOverview {

	private List<DebugLogCategoryOverviewItem> items = new ArrayList<DebugLogCategoryOverviewItem>();
	private List<DebugLogCategoryOverviewSummaryItem> summaryItems = new ArrayList<>();

	public List<DebugLogCategoryOverviewItem> getItems() {
		return items;
	}

	/**
	 * Replaces the list that add appends to, so later add calls change the list the caller passed
	 * in.
	 */
	public DebugLogCategoryOverview setItems(List<DebugLogCategoryOverviewItem> entries) {
		this.items = entries;
		return this;
	}

	public void add(DebugLogCategoryOverviewItem categoryItem) {
		items.add(categoryItem);
	}

	public List<DebugLogCategoryOverviewSummaryItem> getSummaryItems() {
		return summaryItems;
	}

	public DebugLogCategoryOverview setSummaryItems(List<DebugLogCategoryOverviewSummaryItem> summaryItems) {
		this.summaryItems = summaryItems;
		return this;
	}

}
