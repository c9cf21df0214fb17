package com.raldefen.common.core.exception;

/**
 * Short form of {@link SystemException}, plus {@link #handle(Throwable)} to rethrow anything
 * without declaring checked exceptions.
 */
public class SysEx extends SystemException {

	private static final long serialVersionUID = 1L;

	public SysEx(String message) {
		super(message);
	}

	public SysEx(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Returns an unchecked exception to throw: runtime exceptions as they are, anything else
	 * wrapped in a SysEx carrying its message. Usage: {@code throw SysEx.handle(e);}
	 */
	public static RuntimeException handle(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		return new SysEx(e.getMessage() == null ? e.toString() : e.getMessage(), e);
	}
}
