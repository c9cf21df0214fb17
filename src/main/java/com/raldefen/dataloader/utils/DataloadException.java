/*
 * An unchecked exception for dataload failures, so methods can throw it without declaring it.
 */
package com.raldefen.dataloader.utils;

public class DataloadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves the message and cause null.
     */
    public DataloadException() {

    }

    public DataloadException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataloadException(String message) {
        super(message);
    }

    public DataloadException(Throwable cause) {
        super(cause);
    }


}
