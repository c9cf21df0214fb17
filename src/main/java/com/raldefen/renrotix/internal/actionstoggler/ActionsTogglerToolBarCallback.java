/*
 * Lists the actions the tool bar forwards to its owner; ActionsTogglerWidget implements each one
 * against its current model and grid.
 */
package com.raldefen.renrotix.internal.actionstoggler;

public interface ActionsTogglerToolBarCallback {

	void filter(String query);

	void markEnabled();
	void markDisabled();
	void resetChanges();
	void saveChanges();
	void refresh(ActionsTogglerFilters filters);
	void saveCurrentState();
	void loadState();
	void manageStates();
	void showOnlyUpdated(boolean showOnlyUpdated);
}
