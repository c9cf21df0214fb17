package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * The session of a connection is missing or expired. Connection.callWithRelogin and SfdcBaseApi
 * catch it to log in again and retry.
 */
public class InvalidSessionException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public InvalidSessionException() {
		this("Salesforce session is invalid or expired");
	}

	public InvalidSessionException(String message) {
		super(message);
	}
}
