/*
 * A BusinessException subtype for SOQL judged invalid, built from a message with or without a
 * cause.
 */
package com.raldefen.dataloader.utils;

import com.raldefen.common.core.exception.BusinessException;

public class InvalidSoqlException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public InvalidSoqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidSoqlException(String message) {
        super(message);
    }

}
