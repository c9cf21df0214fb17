/*
 * Delegates to ActionsManager's manage-connections action.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.utils.ActionsManager;

public class OpenManageConnectionsHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) {
		ActionsManager.instance.manageConnections();
	}

}
