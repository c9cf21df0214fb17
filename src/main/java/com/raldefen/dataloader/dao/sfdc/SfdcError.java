package com.raldefen.dataloader.dao.sfdc;

/**
 * One error of a record save, as Salesforce returns it.
 */
public class SfdcError {
	private final String statusCode;
	private final String message;

	public SfdcError(String statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return statusCode + " - " + message;
	}
}
