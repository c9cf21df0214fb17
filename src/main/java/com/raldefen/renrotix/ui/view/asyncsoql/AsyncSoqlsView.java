package com.raldefen.renrotix.ui.view.asyncsoql;

import com.raldefen.renrotix.internal.asyncsoql.AsyncSoqlsWidget;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Hosts the async SOQL definitions and their runs.
 */
public class AsyncSoqlsView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.asyncsoql.AsyncSoqlsView";

	private AsyncSoqlsWidget widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new AsyncSoqlsWidget(parent);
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
