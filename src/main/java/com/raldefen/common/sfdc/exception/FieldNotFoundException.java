package com.raldefen.common.sfdc.exception;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A field name that the sobject description does not contain.
 */
public class FieldNotFoundException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public FieldNotFoundException(String message) {
		super(message);
	}
}
