package com.raldefen.renrotix.internal.utils;

/**
 * An error made ready for display.
 */
public class ErrorInfo {

	private final String message;

	public ErrorInfo(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
