package com.raldefen.common.sfdc.exception;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A fault returned by a Salesforce API call, with the server's exception code.
 */
public class SfdcException extends BusinessException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public SfdcException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
