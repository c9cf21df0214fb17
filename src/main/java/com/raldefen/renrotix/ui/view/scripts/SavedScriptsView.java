/*
 * Shows the list of saved scripts in a view and inserts the one the user picks into a query
 * editor. The widget calls insertHistory with the chosen SavedScript, which hands its type and
 * text to ExecutionUtils. The toolbar and menu setup only fetch the managers and add nothing. Each
 * focus is also recorded as a page view.
 */
package com.raldefen.renrotix.ui.view.scripts;

import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsWidget;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

public class SavedScriptsView extends RfeViewPart {
	public static final String ID = "com.raldefen.renrotix.ui.view.scripts.SavedScriptsView";

	private SavedScriptsWidget scriptsWidget;

	/**
	 * Create the part.
	 */
	public SavedScriptsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		scriptsWidget = new SavedScriptsWidget(parent, null, this::insertHistory);
		// Lays out the parent so the newly created widget is sized at once.
		parent.layout();
		createActions();
		initializeToolBar();
		initializeMenu();
	}

	protected void insertHistory(SavedScript item) {
		// A null item from the widget is ignored.
		if (item == null)
			return;
		// Only the script's type and text are passed on; the first argument is given as null.
		ExecutionUtils.insertScriptIntoEditor(null, item.getType(), item.getText());
	}

	/**
	 * Create the actions.
	 */
	private void createActions() {
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
	}

	/**
	 * Initialize the menu.
	 */
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		Utils.setFocus(scriptsWidget);
		// Every focus event is logged as a page view through LoggerService.
		LoggerService.INSTANCE.trackPage(getClass());
	}

	@Override
	public void dispose() {
		// The widget is disposed before the part's own dispose runs.
		Utils.dispose(scriptsWidget);
		super.dispose();
	}
}
