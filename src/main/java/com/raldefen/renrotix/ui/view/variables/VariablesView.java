package com.raldefen.renrotix.ui.view.variables;

import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.variables.VariablesWidget;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Hosts the custom and standard script variables.
 */
public class VariablesView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.ui.view.variables.VariablesView";

	private VariablesWidget widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new VariablesWidget(parent, SWT.NONE);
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
