package com.raldefen.renrotix.ui.view.favorites;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.favorites.FavoritesWidget;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FavoritesView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.favorites.FavoritesView";

	private FavoritesWidget widget;

	/** This is a callback that will allow us to create the viewer and initialize it. */
	public void createPartControl(Composite parent) {
		// The widget sits inside an RfeFillingComposite, not directly in parent.
		Composite container = new RfeFillingComposite(parent, SWT.NONE);
		widget = new FavoritesWidget(container);
		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void createActions() {
	}

	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
	}
	
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		// Records the page view, then passes keyboard focus to the widget.
		LoggerService.INSTANCE.trackPage(getClass());
		Utils.setFocus(widget);
	}
	
}
