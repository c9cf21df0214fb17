package com.raldefen.common.core.utils;

/**
 * The outcome of one Dtils.getDelay call. It is handed back on the next call, so exponential delays
 * can grow from the previous one. A new state has no delay yet.
 */
public class DelayState {
	private long delay;

	public long getDelay() {
		return delay;
	}

	DelayState setDelay(long delay) {
		this.delay = delay;
		return this;
	}
}
