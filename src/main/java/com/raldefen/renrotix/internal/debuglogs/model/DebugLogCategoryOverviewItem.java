/*
 * One time span of a log category, with its start, end and elapsed time. The elapsed time is
 * stored as given and not computed from start and end. Setters return this, so a span can be built
 * in one expression.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

public class DebugLogCategoryOverviewItem {

	private LogCategory category;
	private long startTime;
	private long endTime;
	private long elapsedTime;

	public LogCategory getCategory() {
		return category;
	}

	public DebugLogCategoryOverviewItem setCategory(LogCategory category) {
		this.category = category;
		return this;
	}

	public long getStartTime() {
		return startTime;
	}

	public DebugLogCategoryOverviewItem setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	public long getEndTime() {
		return endTime;
	}

	public DebugLogCategoryOverviewItem setEndTime(long endTime) {
		this.endTime = endTime;
		return this;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public DebugLogCategoryOverviewItem setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
		return this;
	}

}
