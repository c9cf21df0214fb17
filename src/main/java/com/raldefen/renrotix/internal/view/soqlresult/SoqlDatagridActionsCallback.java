/*
 * Callbacks from the SOQL grid to its host for action state, tooltip, status messages and dirty
 * flag.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

public interface SoqlDatagridActionsCallback {
	public void refreshActionsState();

	public void setDatagridTooltip(String tooltip);
	
	public void setStatusError(String message);

	public void setStatus(String message);

	public void setDirty(boolean fields);

}
