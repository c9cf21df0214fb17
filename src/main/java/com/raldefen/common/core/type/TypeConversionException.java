package com.raldefen.common.core.type;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A value could not be converted to the requested type.
 */
public class TypeConversionException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public TypeConversionException(String message) {
		super(message);
	}

	public TypeConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
