/*
 * Collects figures for one event type: its entry count, byte total and execution time. It also
 * holds a millisecond form of the time and a separate executionTimePern value that callers set.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.raldefen.renrotix.internal.utils.Utils;

public class EventTypeStat {
	private LogEventType type;
	private int count;
	private long bytes;
	private long executionTime;
	private double executionTimeMs;
	private double executionTimePern;
	
	public LogEventType getType() {
		return type;
	}
	public EventTypeStat setType(LogEventType type) {
		this.type = type;
		return this;
	}
	public int getCount() {
		return count;
	}
	public EventTypeStat setCount(int entries) {
		this.count = entries;
		return this;
	}
	public long getBytes() {
		return bytes;
	}
	public EventTypeStat setBytes(long bytes) {
		this.bytes = bytes;
		return this;
	}
	public long getExecutionTime() {
		return executionTime;
	}
	public EventTypeStat setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
		// Overwrites executionTimeMs on every call, so call setExecutionTimeMs afterwards if a
		// different millisecond value is wanted.
		this.executionTimeMs = Utils.nanoToMillis(this.executionTime); 
		return this;
	}
	public double getExecutionTimeMs() {
		return executionTimeMs;
	}
	public EventTypeStat setExecutionTimeMs(double executionTimeMs) {
		this.executionTimeMs = executionTimeMs;
		return this;
	}
	public double getExecutionTimePern() {
		return executionTimePern;
	}
	/**
	 * Only stored; nothing in this class computes it from the other fields.
	 */
	public EventTypeStat setExecutionTimePern(double executionTimePern) {
		this.executionTimePern = executionTimePern;
		return this;
	}
	
	
	

}
