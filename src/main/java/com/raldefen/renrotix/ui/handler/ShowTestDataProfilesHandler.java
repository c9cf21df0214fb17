/*
 * Brings up the test data profiles view through the active workbench page; showView throws
 * PartInitException when the view cannot be created.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.ui.PartInitException;

public class ShowTestDataProfilesHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) throws PartInitException {
		Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.testdata.TestDataProfilesView");
	}

}
