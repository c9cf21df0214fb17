package com.raldefen.renrotix.internal.connection.model.query;

/**
 * The SOAP query response did not have the expected structure.
 */
public class ParserException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}
}
