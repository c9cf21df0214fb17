/*
 * Command handler that uses the object selected in the explorer view to find a connection, then
 * asks ActionsManager to open that connection's home page. If no connection can be identified, it
 * sets a status error instead.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;

import org.eclipse.jface.dialogs.MessageDialog;

public class OpenSalesforceHomePageHandler extends RfeHandler {
	@Override
	public void execute(RfeExecutionEvent event) {
		Object selectedObject = ExplorerView.getDefault().getSelectedObject();
		if (selectedObject == null) {
			MessageDialog.openInformation(Utils.getMainShell(), "Select Object",
					"Please select a object in the explorer to open the Salesforce URL.");
			ExplorerView.getDefault().setFocus();
		}
		// The selection may still be null here because the prompt above does not return, and
		// ConnectionService resolves the connection from it either way.
		Connection conn = ConnectionService.INSTANCE.getCurrentConnection(selectedObject);
		if (conn == null) {
			Utils.setStatusError("Could not identify Connection based on the selection!");
			return;
		}
		ActionsManager.instance.openSfdcHomePage(conn);
	}
}
