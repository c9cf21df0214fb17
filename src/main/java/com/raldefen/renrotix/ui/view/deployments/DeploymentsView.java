package com.raldefen.renrotix.ui.view.deployments;

import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.deployments.DeploymentsWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Extends ViewPart directly rather than RfeViewPart.
 */
public class DeploymentsView extends ViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.deployments.DeploymentsView";
	
	private DeploymentsWidget widget;
	
	@Override
	public void dispose() {
		// Disposes the widget before the view itself; createPartControl must have run first so
		// widget is set.
		widget.dispose();
		super.dispose();
	}

	/** This is a callback that will allow us to create the viewer and initialize it. */
	public void createPartControl(Composite parent) {
		Composite container = new RfeFillingComposite(parent, SWT.NONE);
		widget = new DeploymentsWidget(container);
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

	/**
	 * Does nothing: no page tracking and focus stays where it is.
	 */
	@Override
	public void setFocus() {
		
	}
	
}
