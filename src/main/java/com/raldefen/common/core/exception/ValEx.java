package com.raldefen.common.core.exception;

/**
 * A validation failure: the input or the requested operation is not acceptable.
 */
public class ValEx extends BusinessException {

	private static final long serialVersionUID = 1L;

	public ValEx(String message) {
		super(message);
	}
}
