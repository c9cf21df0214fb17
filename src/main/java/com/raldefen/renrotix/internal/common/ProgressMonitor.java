package com.raldefen.renrotix.internal.common;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor for work run inline, without a progress UI. It keeps the cancel flag of its superclass
 * and logs task names at debug level.
 */
public class ProgressMonitor extends NullProgressMonitor {

	private static final Logger logger = LoggerFactory.getLogger(ProgressMonitor.class);

	@Override
	public void beginTask(String name, int totalWork) {
		logger.debug("Task started: {}", name);
	}

	@Override
	public void setTaskName(String name) {
		logger.debug("Task: {}", name);
	}
}
