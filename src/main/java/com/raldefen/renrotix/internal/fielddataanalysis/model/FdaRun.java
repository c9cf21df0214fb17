/*
 * Tracks one execution of a job: its generated id, the job and connection it belongs to, start and
 * completion times, record totals, a status, collected messages, and a cancellation flag.
 * startedAt and status are given values at construction. The record counter can be incremented
 * safely from several threads, and the cancel flag is an AtomicBoolean that other threads can set
 * and poll. Equality and hashing use only id.
 */
package com.raldefen.renrotix.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

public class FdaRun {
	public static final String RUN_PREFIX = "fda-run";

	/**
	 * Generated when the object is constructed, with the shape "fda-run-" followed by the
	 * generated id.
	 */
	private String id = RUN_PREFIX + "-" + Utils.generateId();
	private String jobId;
	private String connId;
	/**
	 * Set to the moment the object is constructed unless setStartedAt replaces it.
	 */
	private ZonedDateTime startedAt = ZonedDateTime.now();
	private ZonedDateTime completedAt;
	private int totalSize;
	private int recordsAnalyzed;
	private FdaStatus status = FdaStatus.not_analyzed;
	private String messages;
	/**
	 * Marked transient so it stays out of serialized state; it starts false.
	 */
	private transient AtomicBoolean cancelRequested = new AtomicBoolean();

	public ZonedDateTime getStartedAt() {
		return startedAt;
	}

	public FdaRun setStartedAt(ZonedDateTime analyzedAt) {
		this.startedAt = analyzedAt;
		return this;
	}

	public int getRecordsAnalyzed() {
		return recordsAnalyzed;
	}

	public FdaRun setRecordsAnalyzed(int recordsAnalyzed) {
		this.recordsAnalyzed = recordsAnalyzed;
		return this;
	}

	/**
	 * synchronized so that increments from several threads are not lost; setRecordsAnalyzed is not
	 * synchronized and can overwrite a count that is being incremented.
	 */
	public synchronized FdaRun incrementRecordsAnalyzed() {
		this.recordsAnalyzed++;
		return this;
	}

	public FdaStatus getStatus() {
		return status;
	}

	public FdaRun setStatus(FdaStatus status) {
		this.status = status;
		return this;
	}

	public ZonedDateTime getCompletedAt() {
		return completedAt;
	}

	public FdaRun setCompletedAt(ZonedDateTime completedAt) {
		this.completedAt = completedAt;
		return this;
	}

	public String getMessages() {
		return messages;
	}

	public FdaRun setMessages(String errorMessage) {
		this.messages = errorMessage;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FdaRun other = (FdaRun) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getId() {
		return id;
	}

	public String getJobId() {
		return jobId;
	}

	public FdaRun setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}

	/**
	 * Once cancelRun has set the flag, no method here clears it again.
	 */
	public boolean isCancelled() {
		return cancelRequested.get();
	}

	public void cancelRun() {
		cancelRequested.set(true);
	}

	public void addMessage(String message) {
		// Each message is joined to the previous ones with a blank line, and trim removes the
		// separator on the first call. For example, null then "a" gives "a", and adding "b" after
		// that gives "a\n\nb".
		messages = (Dtils.emptyIfNull(messages)+"\n\n" +message).trim();
	}

	public String getConnId() {
		return connId;
	}

	public FdaRun setConnId(String connId) {
		this.connId = connId;
		return this;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public FdaRun setTotalSize(int totalSize) {
		this.totalSize = totalSize;
		return this;
	}


}
