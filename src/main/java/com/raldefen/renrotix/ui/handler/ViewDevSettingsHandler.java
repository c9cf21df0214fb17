/*
 * Opens the developer settings dialog over the main shell; the event's contents are ignored.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.settings.DevSettingsDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class ViewDevSettingsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		new DevSettingsDialog(Utils.getMainShell()).open();
	}

}
