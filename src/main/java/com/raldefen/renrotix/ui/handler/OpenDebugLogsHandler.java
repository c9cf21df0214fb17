/*
 * Runs the inherited local-file opening after a debug-log license check, with isDebugLog answering
 * true for every file.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;

import java.io.File;

public class OpenDebugLogsHandler extends RenrotixOpenLocalFileHandler {
		
	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseLimits.instance.ensureDebugLogsEnabled();
		
		super.execute(event);
	}

	/**
	 * Answers true regardless of the file.
	 */
	@Override
	protected boolean isDebugLog(File file) {
		return true;
	}
}
