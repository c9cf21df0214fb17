/*
 * Implements the five SoqlDatagridActionsCallback methods shown with empty bodies, so a subclass
 * overrides only the notifications it cares about.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

public class AbstractSoqlActionsCallback implements SoqlDatagridActionsCallback {

	@Override
	public void refreshActionsState() {

	}

	@Override
	public void setDatagridTooltip(String tooltip) {

	}

	@Override
	public void setStatusError(String status) {

	}

	@Override
	public void setStatus(String status) {

	}

	@Override
	public void setDirty(boolean dirty) {

	}

}
