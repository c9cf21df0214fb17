/*
 * Command handler that only delegates to ActionsManager.openSearchMetadata, passing no arguments.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.ActionsManager;

public class SearchMetadataHandler extends RfeHandler {
	@Override
	public void execute(RfeExecutionEvent event) {
		ActionsManager.instance.openSearchMetadata();
	}
}
