/*
 * Asks the shared dataload service to update the data loader; the event's contents are not used.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.dataload.DataloadService;

public class UpdateDataloaderHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		DataloadService.INSTANCE.updateDataloader();
	}

}
