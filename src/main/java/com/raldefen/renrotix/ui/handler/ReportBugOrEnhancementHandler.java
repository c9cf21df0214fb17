/*
 * Command handler that passes a fixed issue-reporting web address to Utils.openUrl.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;

public class ReportBugOrEnhancementHandler extends RfeHandler {
	@Override
	public void execute(RfeExecutionEvent event) {
		Utils.openUrl("https://tracker.example/issues/new");
	}
}
