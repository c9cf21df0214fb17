package com.raldefen.renrotix.ui.view.valueviewer;

import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.valueviewer.ValueViewerWidget;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows the value published through the ValueViewer_Value event in full.
 */
public class ValueViewerView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.valueviewer.ValueViewerView";

	private ValueViewerWidget widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new ValueViewerWidget(parent);
		parent.layout();
	}

	@Override
	public void setFocus() {
		// Records the page view, then passes keyboard focus to the widget.
		LoggerService.INSTANCE.trackPage(getClass());
		Utils.setFocus(widget);
	}

	@Override
	public void dispose() {
		Utils.dispose(widget);
		super.dispose();
	}
}
