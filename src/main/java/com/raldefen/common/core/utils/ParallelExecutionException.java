package com.raldefen.common.core.utils;

import java.util.List;

/**
 * Thrown by ParallelExecutor.await when one or more tasks failed. The failures are kept in
 * submission order.
 */
public class ParallelExecutionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final List<Throwable> exceptions;

	public ParallelExecutionException(String message, List<Throwable> exceptions) {
		super(message + ": " + exceptions.size() + " task(s) failed. " + exceptions.get(0).getMessage(), exceptions.get(0));
		this.exceptions = exceptions;
	}

	public List<Throwable> getExceptions() {
		return exceptions;
	}
}
