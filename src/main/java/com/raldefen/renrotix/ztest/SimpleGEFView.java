/*
 * Eclipse view that shows a small test model in a scrolling GEF viewer. The constructor creates
 * the viewer, the root edit part and the factory. createPartControl then builds a dummy
 * SuperWidget model and hands it to the viewer. From the model, the factory builds the contents
 * edit part and one child edit part for each sub-widget.
 */
package com.raldefen.renrotix.ztest;

import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class SimpleGEFView extends ViewPart {

	public static final String ID = "com.raldefen.renrotix.ztest.SimpleGEFView";

	private ScrollingGraphicalViewer viewer;
	private RootEditPart rootEditPart;
	private EditPartFactory editPartFactory;

	private SuperWidget model;

	public SimpleGEFView() {
		this.viewer = new ScrollingGraphicalViewer();
		this.rootEditPart = new ScalableFreeformRootEditPart();
		this.editPartFactory = new SimpleGEFEditPartFactory();
	}

	@Override
	public void createPartControl(Composite parent) {

		model = new SuperWidget("Model");
		model.createDummyModel();

		// The viewer's control has to exist before the root and the contents are set. The factory
		// has to be set before setContents, because setContents uses it to build the edit part for
		// the model.
		viewer.createControl(parent);
		viewer.setRootEditPart(rootEditPart);
		viewer.setEditPartFactory(editPartFactory);
		viewer.setContents(model);
		viewer.getControl().setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}

	private void createActions() {
	}

	/**
	 * Initialize the toolbar
	 */
	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
	}

	/**
	 * Initializes the menu
	 */
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	/**
	 * Passing the focus request to the viewer's control
	 */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

}
