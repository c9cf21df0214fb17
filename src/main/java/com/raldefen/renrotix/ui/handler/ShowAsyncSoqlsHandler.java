/*
 * Command handler that shows the view registered as AsyncSoqlsView on the current page; a
 * PartInitException propagates to RfeHandler's error guard.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.ui.PartInitException;

public class ShowAsyncSoqlsHandler extends RfeHandler {
	
	/**
	 * Executes the action.
	 */
	public void execute(RfeExecutionEvent event) throws PartInitException {
		Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.asyncsoql.AsyncSoqlsView");
	}
}
