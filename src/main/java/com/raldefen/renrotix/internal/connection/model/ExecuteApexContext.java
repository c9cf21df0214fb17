/*
 * Pairs the response from an anonymous Apex execution with the connection it ran on, so the two
 * can be passed along together. Both can be replaced later through chainable setters.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.renrotix.internal.connection.Connection;

public class ExecuteApexContext {

	private Connection connection;
	private ExecuteApexResponse response;

	public ExecuteApexContext(Connection conn, ExecuteApexResponse response) {
		this.connection = conn;
		this.response = response;
	}

	public ExecuteApexResponse getResponse() {
		return response;
	}

	public ExecuteApexContext setResponse(ExecuteApexResponse response) {
		this.response = response;
		return this;
	}

	public Connection getConnection() {
		return connection;
	}

	public ExecuteApexContext setConnection(Connection conn) {
		this.connection = conn;
		return this;
	}
}
