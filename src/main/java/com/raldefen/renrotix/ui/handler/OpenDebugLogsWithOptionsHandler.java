/*
 * Opens the debug-logs-with-options action after the debug-log license check.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;

public class OpenDebugLogsWithOptionsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseLimits.instance.ensureDebugLogsEnabled();
		
		// Passes null as the argument.
		ActionsManager.instance.openDebugLogsWithOptions(null);
	}
}
