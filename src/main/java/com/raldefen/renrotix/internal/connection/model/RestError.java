package com.raldefen.renrotix.internal.connection.model;

/**
 * One entry of a REST API error body: [{"message": "...", "errorCode": "MALFORMED_QUERY"}].
 */
public class RestError {
	private String message;

	public String getMessage() {
		return message;
	}
}
