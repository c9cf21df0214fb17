/*
 * Per-thread stopwatch: start records the current millisecond time for the calling thread, and
 * stop returns the elapsed milliseconds.
 */
package com.raldefen.renrotix.internal.utils;

public class CodeTimer {
	private static ThreadLocal<CodeTimer> codeTimer = new ThreadLocal<CodeTimer>();

	private long startTime = 0;

	public void startTimer() {
		startTime = System.currentTimeMillis();
	}

	public int endTimer() {
		// Returns -1 when this timer was never started.
		if (startTime <= 0) {
			return -1;
		}
		
		// Started at 1000 and stopped at 1250 gives 250. Stopping does not reset the timer, so a
		// second stop measures from the same start.
		return (int)(System.currentTimeMillis() - startTime);
	}

	public static void start() {
		get().startTimer();
	}

	public static int stop() {
		return get().endTimer();
	}

	/**
	 * Creates and stores one timer per thread on first use.
	 */
	private static CodeTimer get() {
		CodeTimer timer = codeTimer.get();
		if (timer == null) {
			timer = new CodeTimer();
			codeTimer.set(timer);
		}
		return timer;
	}
}
