/*
 * Business exception type whose only constructor passes its message on to BusinessException.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;

public class ResourceNotFoundException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
