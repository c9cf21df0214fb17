/*
 * Writes clipboard text to a temporary ".log" file and opens it internally as an Apex debug log,
 * once the license enables debug logs.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;

public class OpenDebugLogFromClipboard extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		LicenseLimits.instance.ensureDebugLogsEnabled();
		
		String str = Utils.getClipboardText();
		// Blank clipboard text only sets a status error; no file is created.
		if (Dtils.isBlank(str)) {
			Utils.setStatusError("Clipboard is empty!");
			return;
		}

		// Each run creates a new temp file prefixed "renrotix-apex-".
		File file = Dtils.createTempFile("renrotix-apex-", ".log");
		Dtils.writeFile(file, str);
		
		Utils.openFileInternally(file.getAbsolutePath());		
	}
}
