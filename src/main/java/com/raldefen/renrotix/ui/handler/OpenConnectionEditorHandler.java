/*
 * Opens the connection editor for a connection and tab carried in the triggering SWT event. If an
 * editor for the same input is already open, it reuses that editor and switches its tab instead.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.ConnectionEditor;
import com.raldefen.renrotix.ui.editor.ConnectionEditorInput;
import com.raldefen.renrotix.ui.editor.ConnectionTab;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenConnectionEditorHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IWorkbenchPage page = window.getActivePage();

		// The trigger must be an SWT Event whose data is RfeCommandParams holding "tab" and
		// "connection"; any other trigger fails with a cast error.
		RfeCommandParams params  = (RfeCommandParams)((Event)event.getTrigger()).data;
		ConnectionTab tab = (ConnectionTab)params.get("tab");
		ConnectionEditorInput input = new ConnectionEditorInput((Connection) params.get("connection"), tab);
		
		try {
			// Editors are looked up by id and input, so the input's equality decides whether a
			// second editor for the same connection is opened.
			List<IEditorPart> editors = Utils.getEditors("com.raldefen.ui.editor.ConnectionEditor", input);
			if (editors.isEmpty()) {
				page.openEditor(input, "com.raldefen.ui.editor.ConnectionEditor");
			} else {
				// Only the first match is used, activated and switched to the requested tab.
				ConnectionEditor editor = (ConnectionEditor)editors.get(0);
				page.activate(editor);
				editor.setTab(tab);
			}
		} catch (PartInitException e) {
			// PartInitException is converted through SysEx.handle, whose result is thrown.
			throw SysEx.handle(e);
		}
		
		return null;
	}
}
