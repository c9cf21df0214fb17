package com.raldefen.renrotix.internal.connection.model.query;

/**
 * A query failed on the server; the message is the fault text.
 */
public class QueryExecutionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public QueryExecutionException(String message) {
		super(message);
	}
}
