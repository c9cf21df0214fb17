/*
 * Supplies empty bodies for the five callback methods shown, for grids whose status, tooltip,
 * dirty and action-state notifications can be dropped.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

public class DefaultSoqlDatagridActionsCallback implements SoqlDatagridActionsCallback {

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
