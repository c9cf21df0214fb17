package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Opens the Salesforce root path for the connection of the object selected in the explorer.
 */
public class OpenSalesforceDevConsoleHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		Object selObject = ExplorerView.getDefault().getSelectedObject();
		// With nothing selected, or no connection for the selection, the user is told and the explorer gets focus.
		if (selObject == null || ConnectionService.INSTANCE.getCurrentConnection(selObject) == null) {
			MessageDialog.openInformation(Utils.getMainShell(), "Select Object", "Please select a object in the explorer to open the Salesforce URL.");
			ExplorerView.getDefault().setFocus();
			return;
		}
		
		ConnectionService.INSTANCE.getCurrentConnection(selObject).openSalesforcePath("");
	}

}
