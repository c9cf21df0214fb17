/*
 * Command handler that first asks the user a yes/no question. On confirmation it clears the stored
 * password salt and sample password by setting both to null in SettingsService.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

public class RemoveMasterPasswordHandler extends RfeHandler {
	
	@Override
	public void execute(RfeExecutionEvent event) {
		// Answering no leaves both settings untouched.
		if (Utils.openQuestion("Remove Master Password?",
				"If you remove master password, all saved passwords would be removed.\n\nAre you sure you want to remove master password?")) {
			WorkspaceManager workspace = WorkspaceManager.INSTANCE;
			SettingsService.INSTANCE.setPasswordSalt(null);
			SettingsService.INSTANCE.setSamplePassword(null);
		}
	}
}
