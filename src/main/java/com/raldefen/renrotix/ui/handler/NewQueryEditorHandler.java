/*
 * Opens a query editor on a new input, or on one passed in the event data, then publishes
 * EditorFiles_Updated. Without an event input, a fresh workspace file is created through
 * createNewFileStore, optionally after prompting for its name. The connection is taken from the
 * first selected element. A connection given to the constructor takes precedence over both.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.editor.queryeditor.QueryEditorInput;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;

public class NewQueryEditorHandler extends RfeHandler {

	/**
	 * Fixed connection from the constructor; when non-null it replaces whatever connection the
	 * input carries, including one supplied in the event data.
	 */
	private Connection conn;
	/**
	 * When true, createNewFileStore asks for a file name, and cancelling that dialog aborts the
	 * whole command.
	 */
	private boolean promptForName;

	public NewQueryEditorHandler() {
		this(null, false);
	}

	public NewQueryEditorHandler(Connection conn, boolean promptForName) {
		this.conn = conn;
		this.promptForName = promptForName;
	}

	@Override
	public void execute(RfeExecutionEvent event) throws Exception {
		// Runs first, so if the license check raises, no editor is activated and no file is
		// created.
		LicenseLimits.instance.ensureCanOpenNewQureyEditor();

		// The query editor id is activated last of the three, after the REST explorer and Apex
		// editor ids.
		Utils.activateLastEditor("com.raldefen.renrotix.ui.editor.restexp.RestExplorer");
		Utils.activateLastEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");
		Utils.activateLastEditor("com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor");
		
		// A null event, or event data of any other type, leads to the branch below that builds a
		// new input.
		Object eventData = event == null ? null : event.getEventData();
		QueryEditorInput input = eventData instanceof QueryEditorInput
				? (QueryEditorInput) eventData : null;
		if (input == null) {
			Connection conn = null;
			ISelectionService service = Utils.getSelectionService();
			ISelection selection = service.getSelection();
			if (selection instanceof IStructuredSelection) {
				Object selectedObject = ((IStructuredSelection) selection).getFirstElement();
				if (selectedObject instanceof Connection) {
					conn = (Connection) selectedObject;
				}
			}
			// Contents are null here; with promptForName set, a cancelled prompt throws
			// UserCanceledException out of execute before any editor opens.
			input = new QueryEditorInput(null, createNewFileStore(null, promptForName));
			input.setConnection(conn);
		}

		// Applied after either branch, so a handler built with a connection always wins over the
		// selected Connection.
		if (this.conn != null) {
			input.setConnection(this.conn);
		}
		
		Utils.getWorkbenchPage().openEditor(input, "com.raldefen.renrotix.ui.editor.queryeditor.QueryEditor");
		// Published only after openEditor returns, so listeners see the new file.
		EventService.instance.publish(Events.EditorFiles_Updated);
	}

	/**
	 * Only the prompt can cancel: a null answer throws UserCanceledException, while a blank answer
	 * falls back to "renrotix-query".
	 */
	public static IFileStore createNewFileStore(String contents, boolean promptForName) {
		String name = null;
		if (promptForName) {
			name = Utils.openInput("Enter File Name", "Enter name of the file. You can cancel this dialog or leave it blank for default name.");
			if (name == null) {
				throw new UserCanceledException();
			}
		}
		
		// Without a prompt, name stays null and firstNotBlank yields "renrotix-query"; the path
		// returned by WorkspaceManager, given "sfsql" and the contents, becomes a LocalFile store.
		return new LocalFile(new File(WorkspaceManager.INSTANCE.createNewFile(Dtils.firstNotBlank(name, "renrotix-query"), null, "sfsql", contents)));
	}
}
