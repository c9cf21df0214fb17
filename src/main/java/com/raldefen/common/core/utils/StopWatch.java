package com.raldefen.common.core.utils;

/**
 * Measures elapsed milliseconds from creation or from the last reset.
 */
public class StopWatch {
	private long start = System.currentTimeMillis();

	public long getTime() {
		return System.currentTimeMillis() - start;
	}

	public StopWatch reset() {
		start = System.currentTimeMillis();
		return this;
	}
}
