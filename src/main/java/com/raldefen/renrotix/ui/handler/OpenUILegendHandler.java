/*
 * Command handler that opens IconsLegendDialog on the main shell, run inside the error guard that
 * RfeHandler supplies.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.uilegend.IconsLegendDialog;
import com.raldefen.renrotix.internal.utils.Utils;

public class OpenUILegendHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) throws Exception {
		new IconsLegendDialog(Utils.getMainShell()).open();
	}
	
}
