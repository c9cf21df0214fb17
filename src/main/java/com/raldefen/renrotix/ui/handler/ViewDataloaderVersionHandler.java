/*
 * Asks the shared dataload service to show the data loader version; the event's contents are not
 * used.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.dataload.DataloadService;

public class ViewDataloaderVersionHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		DataloadService.INSTANCE.viewDataloaderVersion();
	}

}
