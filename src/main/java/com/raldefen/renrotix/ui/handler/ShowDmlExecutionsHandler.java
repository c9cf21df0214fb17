/*
 * Command handler that shows the DmlJobsView on the current page; any exception reaches
 * RfeHandler's error guard.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;

public class ShowDmlExecutionsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) throws Exception {
		Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.dml.DmlJobsView");
	}
}
