/*
 * Builds the tool bar row above the grid and forwards each button, menu entry and search input to
 * the callback. The filter settings are loaded from preferences as JSON when the bar is created
 * and passed to the callback on each Refresh. Saving them back to preferences happens only when
 * the filter dialog is confirmed.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ActionsTogglerToolBar extends Composite {

	private static final String PREF_KEY = "actionsToggler.filters";
	private ToolBar toolBar;
	private CLabel lblStatus;
	private Text txtSearch;
	/**
	 * Loaded from preferences once, when this field is initialised during construction.
	 */
	private ActionsTogglerFilters filters = Preferences.getJson(PREF_KEY, ActionsTogglerFilters.class);

	public ActionsTogglerToolBar(Composite parent, Connection conn, ActionsTogglerToolBarCallback callback) {
		super(parent, SWT.NONE);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		setLayout(Utils.newGridLayout());
			
		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		Utils.newToolItemButton(toolBar, null, "icons2/filter.png;icons2/filter_dark.png", this::showFiltersDialog);
		// The lambda reads the field at click time, so Refresh uses whatever the filter dialog
		// last set.
		Utils.newToolItemButton(toolBar, "Refresh", "icons2/buildLoadChanges.png", () -> callback.refresh(filters));
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		Utils.newToolItemMenu(toolBar, "State Mgmt", null, null, 
				menu -> {
					Utils.newMenuItem(menu, "Save State", e -> callback.saveCurrentState());
					Utils.newMenuItem(menu, "Load State", e -> callback.loadState());
					new MenuItem(menu, SWT.SEPARATOR);
					Utils.newMenuItem(menu, "Delete States", e -> callback.manageStates());
				});
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		// Each search input goes straight to the callback's filter method.
		txtSearch = Utils.newToolItemTextSearch(toolBar, "Search", callback::filter); 

		Utils.newToolItemSpacer(toolBar, 3);
		Utils.newToolItemMenu(toolBar, "Show", null, null, 
				menu -> Utils.newMenuItemCheck(menu, "Show Only Updated", filters.isShowOnlyUpdated(), e -> {
					filters.setShowOnlyUpdated(e);
					callback.showOnlyUpdated(e);
				})
				);
		new ToolItem(toolBar, SWT.SEPARATOR);
		Utils.newToolItemButton(toolBar, null, "Disables selected actions", "status_success_disabled2.png", callback::markDisabled);
		Utils.newToolItemButton(toolBar, null, "Enables the selections actions", "icons2/idle.png", callback::markEnabled);
		Utils.newToolItemButton(toolBar, null, "Resets the selections actions status", "undo.png", callback::resetChanges);
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		Utils.newToolItemButton(toolBar, null, "Saves the changes to server", "save_edit.gif", callback::saveChanges);
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		lblStatus = Utils.newToolItemLabel(toolBar, "");
	}
	
	/**
	 * If the dialog is cancelled, the current filters and stored preferences are left unchanged.
	 */
	private void showFiltersDialog() {
		ActionsTogglerFiltersDialog dialog = new ActionsTogglerFiltersDialog(Utils.getMainShell(), filters);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		// The edited copy from the dialog replaces the field, and the next Refresh sends it.
		filters = dialog.getFilters();
		// Store for future use
		Preferences.setJson(PREF_KEY, filters);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setStatus(String msg) {
		lblStatus.setText(msg);
	}

	/**
	 * The widget reads this when it builds a new grid, so a refreshed grid keeps the search text
	 * already typed.
	 */
	public String getPermSetSearch() {
		return txtSearch.getText();
	}
}
