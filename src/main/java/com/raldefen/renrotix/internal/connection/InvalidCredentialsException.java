package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/**
 * Salesforce rejected the username/password (or security token) of a login.
 */
public class InvalidCredentialsException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
