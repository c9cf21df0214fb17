/*
 * Records one execution of an Async Soql entry: job id, status, message, timestamps, the AsyncSoql
 * that was sent, and a link back to its entry. Status starts as New, and all three timestamps
 * start at construction time. isInProgress decides which runs the widget lets the user cancel.
 */
package com.raldefen.renrotix.internal.asyncsoql.model;

import java.time.ZonedDateTime;

public class AsyncSoqlRun {
	private ZonedDateTime submittedAt = ZonedDateTime.now();
	private String asyncSoqlId;
	private String jobId;
	private String status = "New";
	private String message;
	private ZonedDateTime startedAt = ZonedDateTime.now();
	private ZonedDateTime finishedAt = ZonedDateTime.now();
	private AsyncSoql executedAsyncSoql;
	/**
	 * Transient; the widget sets it again each time runs are shown, for the name column.
	 */
	private transient AsyncSoqlEntry parent;
	
	public String getJobId() {
		return jobId;
	}
	public AsyncSoqlRun setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}
	public String getStatus() {
		return status;
	}
	public AsyncSoqlRun setStatus(String status) {
		this.status = status;
		return this;
	}
	public String getMessage() {
		return message;
	}
	public AsyncSoqlRun setMessage(String message) {
		this.message = message;
		return this;
	}
	public ZonedDateTime getSubmittedAt() {
		return submittedAt;
	}
	/**
	 * Despite the parameter name, this sets submittedAt, which the runs grid shows as Executed At.
	 */
	public AsyncSoqlRun setSubmittedAt(ZonedDateTime executedAt) {
		this.submittedAt = executedAt;
		return this;
	}
	public String getAsyncSoqlId() {
		return asyncSoqlId;
	}
	public AsyncSoqlRun setAsyncSoqlId(String asoqlId) {
		this.asyncSoqlId = asoqlId;
		return this;
	}
	public ZonedDateTime getStartedAt() {
		return startedAt;
	}
	public AsyncSoqlRun setStartedAt(ZonedDateTime startedAt) {
		this.startedAt = startedAt;
		return this;
	}
	public ZonedDateTime getFinishedAt() {
		return finishedAt;
	}
	public AsyncSoqlRun setFinishedAt(ZonedDateTime finishedAt) {
		this.finishedAt = finishedAt;
		return this;
	}
	public AsyncSoql getExecutedAsyncSoql() {
		return executedAsyncSoql;
	}
	public AsyncSoqlRun setExecutedAsyncSoql(AsyncSoql asyncSoql) {
		this.executedAsyncSoql = asyncSoql;
		return this;
	}
	public boolean isInProgress() {
		// Case-insensitive match on new or running; any other status, such as Cancel Requested, is
		// not in progress.
		if (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("running")) return true;
		return false;
	}
	public AsyncSoqlEntry getParent() {
		return parent;
	}
	public AsyncSoqlRun setParent(AsyncSoqlEntry parent) {
		this.parent = parent;
		return this;
	}
}
