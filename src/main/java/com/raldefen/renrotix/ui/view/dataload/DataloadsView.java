package com.raldefen.renrotix.ui.view.dataload;

import com.raldefen.renrotix.internal.dataload.ui.DataloadsWidget;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

public class DataloadsView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.dataload.DataloadsView";
	
	private DataloadsWidget dataloadsWidget;

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		dataloadsWidget = new DataloadsWidget(parent);
		// Lays out parent again so the newly added widget gets its size.
		parent.layout();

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
		// Records the page view first, then passes keyboard focus to the widget.
		LoggerService.INSTANCE.trackPage(getClass());
		Utils.setFocus(dataloadsWidget);
	}
	
}
