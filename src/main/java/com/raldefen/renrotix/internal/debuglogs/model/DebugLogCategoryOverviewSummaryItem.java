/*
 * Per-category totals: how often a category occurred, its execution time and that time's share.
 * Each value is set through a setter that returns this.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.renrotix.internal.utils.Utils;

public class DebugLogCategoryOverviewSummaryItem {

	private LogCategory category;
	/**
	 * Starts at zero and is never incremented here; the caller sets it through setCount.
	 */
	private int count = 0;
	private long executionTime;
	private double executionTimeMs;
	private double executionTimePern;

	public long getExecutionTime() {
		return executionTime;
	}

	public DebugLogCategoryOverviewSummaryItem setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
		// Derives the millisecond value with Utils.nanoToMillis, which treats executionTime as
		// nanoseconds. A later setExecutionTimeMs call overrides this derived value.
		this.executionTimeMs = Utils.nanoToMillis(executionTime);
		return this;
	}

	public double getExecutionTimePern() {
		return executionTimePern;
	}

	public DebugLogCategoryOverviewSummaryItem setExecutionTimePern(double percentageOfTime) {
		// Stored as given, with no range enforced here.
		this.executionTimePern = percentageOfTime;
		return this;
	}

	public LogCategory getCategory() {
		return category;
	}

	public DebugLogCategoryOverviewSummaryItem setCategory(LogCategory category) {
		this.category = category;
		return this;
	}

	public double getExecutionTimeMs() {
		return executionTimeMs;
	}

	public DebugLogCategoryOverviewSummaryItem setExecutionTimeMs(double executionTimeMs) {
		this.executionTimeMs = executionTimeMs;
		return this;
	}

	public int getCount() {
		return count;
	}

	public DebugLogCategoryOverviewSummaryItem setCount(int count) {
		this.count = count;
		return this;
	}
	
	

}
