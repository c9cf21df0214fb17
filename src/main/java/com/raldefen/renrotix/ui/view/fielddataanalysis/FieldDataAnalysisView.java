package com.raldefen.renrotix.ui.view.fielddataanalysis;

import com.raldefen.renrotix.internal.fielddataanalysis.FdaWidget;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Extends ViewPart directly, so it records no page view on focus.
 */
public class FieldDataAnalysisView extends ViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.fielddataanalysis.FieldDataAnalysisView";
	
	private FdaWidget widget;
	
	/** This is a callback that will allow us to create the viewer and initialize it. */
	public void createPartControl(Composite parent) {
		widget = new FdaWidget(parent);
	}

	@Override
	public void setFocus() {
		// createPartControl must have run, since widget is dereferenced here.
		widget.setFocus();
	}
	
	@Override
	public void dispose() {
		Utils.dispose(widget);
		super.dispose();
	}

}
