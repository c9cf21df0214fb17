package com.raldefen.common.core.utils;

/**
 * A Runnable whose body may throw checked exceptions.
 */
@FunctionalInterface
public interface CheckedRunnable {
	void run() throws Exception;
}
