package com.raldefen.dataloader.common.formula;

import com.raldefen.common.core.exception.BusinessException;

/**
 * A formula that cannot be parsed or evaluated.
 */
public class FormulaException extends BusinessException {
	private static final long serialVersionUID = 1L;

	public FormulaException(String message) {
		super(message);
	}

	public FormulaException(String message, Throwable cause) {
		super(message, cause);
	}
}
