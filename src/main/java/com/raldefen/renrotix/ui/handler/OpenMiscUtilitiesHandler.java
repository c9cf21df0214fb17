/*
 * Opens the misc utilities widget for the current connection.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.miscutilities.MiscUtilitiesEditorInput;
import com.raldefen.renrotix.internal.utils.ActionsManager;

public class OpenMiscUtilitiesHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		// The current connection is read at execution time and may be null.
		ActionsManager.instance.openWidget(new MiscUtilitiesEditorInput(ConnectionService.INSTANCE.getCurrentConnection(), null));
	}

}
