package com.raldefen.renrotix.ui.view.dataaccounts;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsWidget;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DataAccountsView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.dataaccounts.DataAccounts";  
	private DataAccountsWidget widget;

	/** This is a callback that will allow us to create the viewer and initialize it. */
	public void createPartControl(Composite parent) {
		// Order matters: the widget is built first, then actions, toolbar and menu.
		Composite c = new RfeFillingComposite(parent, SWT.NONE);
		widget = new DataAccountsWidget(c, SWT.NONE);		
		createActions();
		initializeToolBar();
		initializeMenu();
	}


	private void createActions() {
	}

	private void initializeToolBar() {
		// The toolbar manager is fetched but nothing is added to it.
		getViewSite().getActionBars().getToolBarManager();
	}
	
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		// Only records the page view; keyboard focus is not passed to the widget.
		LoggerService.INSTANCE.trackPage(getClass());
	}

}
