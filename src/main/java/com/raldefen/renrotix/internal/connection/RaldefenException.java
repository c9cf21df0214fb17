/*
 * An unchecked exception type that adds nothing to RuntimeException beyond its own type and the
 * four usual constructors.
 */
package com.raldefen.renrotix.internal.connection;

public class RaldefenException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RaldefenException() {
	}

	public RaldefenException(String message, Throwable cause) {
		super(message, cause);
	}

	public RaldefenException(String message) {
		super(message);
	}

	public RaldefenException(Throwable cause) {
		super(cause);
	}
}
