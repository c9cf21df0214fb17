/*
 * Command handler that shows the view whose id ends in ExplorerView on the current workbench page;
 * failures reach RfeHandler's error guard.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.ui.PartInitException;

public class ShowProgressViewHandler extends RfeHandler {
	/**
	 * Executes the action.
	 */
	public void execute(RfeExecutionEvent event) throws PartInitException {
		Utils.getWorkbenchPage().showView("com.raldefen.ui.view.ExplorerView");
	}
}
