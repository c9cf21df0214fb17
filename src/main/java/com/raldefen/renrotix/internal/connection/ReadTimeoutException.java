package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

/*
 * Exception used for reporting timeout reading the response from webservice. 
 */
public class ReadTimeoutException extends BusinessException {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept so the underlying timeout stays in the stack trace.
	 */
	public ReadTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}


}
