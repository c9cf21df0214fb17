/*
 * Command handler that opens ReferFriendsDialog, parented to the main shell, whenever the command
 * is executed.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.contactsupport.ReferFriendsDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class ReferFriendsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		new ReferFriendsDialog(Utils.getMainShell()).open();
	}	
}
