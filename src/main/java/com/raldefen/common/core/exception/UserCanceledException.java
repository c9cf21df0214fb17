package com.raldefen.common.core.exception;

/**
 * Thrown when the user cancels an operation; callers usually end quietly on it.
 */
public class UserCanceledException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public UserCanceledException() {
		this("Operation canceled by the user");
	}

	public UserCanceledException(String message) {
		super(message);
	}
}
