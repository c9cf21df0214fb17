/*
 * Opens a modal Json2ApexDialog on the main shell.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.tools.json2apex.Json2ApexDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class OpenJson2ApexGeneratorHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		new Json2ApexDialog(Utils.getMainShell()).open();
	}
}
