/*
 * JFace action tied to the OpenObject command id, so anything bound to that command triggers it;
 * running it opens an OpenResourceDialog on the main shell.
 */
package com.raldefen.renrotix.ui.action;

import com.raldefen.renrotix.internal.openresource.OpenResourceDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.command.Commands;

import org.eclipse.jface.action.Action;

public class OpenResourceDialogAction extends Action {

	public OpenResourceDialogAction() {
		setActionDefinitionId(Commands.OpenObject);
	}

	@Override
	public void run() {
		new OpenResourceDialog(Utils.getMainShell()).open();
	}
}
