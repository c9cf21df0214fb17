package com.raldefen.common.core.exception;

/**
 * An expected failure whose message is meant for the user (bad input, missing object, ...).
 * Unchecked: callers throw it from lambdas and methods that declare nothing.
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}
}
