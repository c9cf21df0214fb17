/*
 * Opens a Salesforce record by id in a SoqlResultsView. The connection comes from the caller, else
 * the active ConnectionProvider editor, else the current connection, else a selection dialog. A
 * disconnected connection is connected first and the method re-enters itself from the callback.
 * The id comes from the caller, else the selected text if it is a valid id, else an input dialog.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.common.SelectConnectionDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.raldefen.renrotix.ui.editor.ideditor.EnterSalesforceIdDialog;
import com.raldefen.renrotix.ui.view.explorer.ExplorerView;
import com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class OpenRecordHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Starts with no id, so the id is taken from the text selection or the dialog.
		return openSalesforceId(null);
	}

	public Object openSalesforceId(String id) {
		return openSalesforceId(null, id);
	}

	public Object openSalesforceId(Connection connection, String id) {
		// Keeps the id as passed for the connect callback, since id is reassigned below and an
		// anonymous class may capture only effectively final locals.
		final String localId = id;
		
		// Order of fallbacks: an editor that is a ConnectionProvider, then the current connection,
		// then the dialog.
		if (connection == null) {
			IEditorPart activeEditor = Utils.getActiveEditor();
			if (activeEditor instanceof ConnectionProvider) {
				connection = ((ConnectionProvider)activeEditor).getConnection();
			}
		}
		
		if (connection == null) {
			connection = ConnectionService.INSTANCE.getCurrentConnection();
		}

		if (connection == null) {
			SelectConnectionDialog connDialog = new SelectConnectionDialog(Utils.getMainShell());
			// Cancelling the connection dialog ends the call with null and opens nothing.
			if (!Utils.isOk(connDialog.open())){
				return null;
			}
		
			connection = connDialog.getConnection();
		}
		
		if (!connection.isConnected()) {
			// Effectively final copy for the Runnable, because connection is reassigned above.
			Connection localConnection = connection;
			ExplorerView.getDefault().getDataProvider().connect(connection, new Runnable() {
				@Override
				public void run() {
					openSalesforceId(localConnection, localId);
				}
			});
			
			// Returns false instead of null; the record opens later, when the callback calls this
			// method again with the same connection and original id.
			return false;
		}
		
		if (id == null) {
			ISelectionService ss = Utils.getSelectionService();
			ISelection sel = ss.getSelection();
			// Only a text selection counts, and only when its whole text is a valid Salesforce id.
			if (sel instanceof ITextSelection) {
				String text = ((ITextSelection)sel).getText();
				if (Utils.isSalesforceId(text)) {
					id = text;
				}
			}
				
		}

		if (id == null) {
			EnterSalesforceIdDialog dialog = new EnterSalesforceIdDialog(Utils.getMainShell());
			// A cancelled dialog leaves id null, so no view is shown.
			if (Utils.isOk(dialog.open())){
				id = dialog.getId();
			}
		}
		
		if (id != null) {
			SoqlResultsView soqlQueryView;
			try {
				// The id is the view's secondary id, so each record gets its own SoqlResultsView
				// instance and reopening an id reuses its view.
				soqlQueryView = (SoqlResultsView)Utils.getWorkbenchPage().showView("com.raldefen.renrotix.ui.view.soqlresult.SoqlResultsView", id, IWorkbenchPage.VIEW_ACTIVATE);
				Utils.getWorkbenchPage().activate(soqlQueryView);
				
				soqlQueryView.setNewInput(connection, null, id);
				soqlQueryView.setFocus();
			} catch (PartInitException e) {
				// Wraps the failure with the record id for the message.
				throw new SystemException("Exception while trying to initialize SoqlResultsView for record id " + id, e);
			}
		}
		
		return null;
	}
}
