/*
 * Opens the tool's log file internally, at the workspace path joined with WorkspaceManager's log
 * path.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

public class OpenRenrotixLogHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		// The two paths are concatenated directly, so no separator is added between them here.
		Utils.openFileInternally(Utils.getWorkspacePath() + WorkspaceManager.INSTANCE.getRenrotixLogPath());		
	}
}
