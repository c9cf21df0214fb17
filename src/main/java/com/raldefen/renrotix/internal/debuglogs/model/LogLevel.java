package com.raldefen.renrotix.internal.debuglogs.model;

/*
None No logging.

Error An error occurred.

Warn Use of deprecated code.

Info Mid-level logging.

Debug Debugging events. Corresponds to the DEBUG logging level.

Fine Detailed information used for debugging purposes.

Finer More detailed than FINE.

Finest Most detailed logging. This log level includes information not included in lower log levels, such as cumulative profiling information.
 */
public enum LogLevel {

	/**
	 * Declared from least to most detailed. Code comparing ordinal() or compareTo() depends on
	 * this order.
	 */
	NONE,
	ERROR,
	WARN,
	INFO,
	DEBUG,
	FINE,
	FINER,
	FINEST;
}
