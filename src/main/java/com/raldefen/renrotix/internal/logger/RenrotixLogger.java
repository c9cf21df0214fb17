package com.raldefen.renrotix.internal.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named logger of the application. Errors are also reported through LoggerService.
 */
public class RenrotixLogger {

	private final Logger logger;

	public RenrotixLogger(String name) {
		this.logger = LoggerFactory.getLogger(name);
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message, Throwable e) {
		LoggerService.INSTANCE.error(message, e);
	}
}
