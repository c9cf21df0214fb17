package com.raldefen.common.sfdc.model;

/**
 * Options of a record save through the partner or metadata API.
 */
public class SaveOptions {
	private int batchSize = 200;
	private int threads = 1;
	private boolean dryRun;
	private boolean processNullValues;
	private boolean ignoreProcessedRecords;
	/**
	 * "default" for the default assignment rule, otherwise a rule id.
	 */
	private String assignmentRule;

	public int getBatchSize() {
		return batchSize;
	}

	public int getThreads() {
		return threads;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public boolean isProcessNullValues() {
		return processNullValues;
	}

	public boolean isIgnoreProcessedRecords() {
		return ignoreProcessedRecords;
	}

	/**
	 * "default" for the default assignment rule, otherwise a rule id.
	 */
	public String getAssignmentRule() {
		return assignmentRule;
	}

	public SaveOptions setBatchSize(int batchSize) {
		this.batchSize = batchSize;
		return this;
	}

	public SaveOptions setThreads(int threads) {
		this.threads = threads;
		return this;
	}

	public SaveOptions setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
		return this;
	}

	public SaveOptions setProcessNullValues(boolean processNullValues) {
		this.processNullValues = processNullValues;
		return this;
	}

	public SaveOptions setIgnoreProcessedRecords(boolean ignoreProcessedRecords) {
		this.ignoreProcessedRecords = ignoreProcessedRecords;
		return this;
	}

	/**
	 * "default" for the default assignment rule, otherwise a rule id.
	 * @return {@code this}.
	 */
	public SaveOptions setAssignmentRule(String assignmentRule) {
		this.assignmentRule = assignmentRule;
		return this;
	}
}
