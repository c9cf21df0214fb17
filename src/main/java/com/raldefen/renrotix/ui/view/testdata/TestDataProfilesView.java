/*
 * Places a TestDataWidget in a view. The widget is created with the part, focused and logged as a
 * page visit each time the view gets focus, and disposed before the part itself is disposed.
 */
package com.raldefen.renrotix.ui.view.testdata;

import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.testdatagenerator.TestDataWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

public class TestDataProfilesView extends RfeViewPart {

	public static final String ID = "com.raldefen.renrotix.ui.view.testdata.TestDataProfilesView"; //$NON-NLS-1$

	/*********************************************************
	 * 
	 * Internal Elements
	 * 
	 *********************************************************/
	private TestDataWidget fakersWidget;

	public TestDataProfilesView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		fakersWidget = new TestDataWidget(parent);
		createActions();
		initializeToolBar();
		initializeMenu();
	}

	@Override
	public void dispose() {
		// The widget is disposed before super.dispose() runs.
		fakersWidget.dispose();
		super.dispose();
	}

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
		// Focus goes to the widget first, and then the page visit is logged.
		Utils.setFocus(fakersWidget);
		LoggerService.INSTANCE.trackPage(this.getClass());
	}

}
