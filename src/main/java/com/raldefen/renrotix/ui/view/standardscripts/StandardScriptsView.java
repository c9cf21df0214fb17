package com.raldefen.renrotix.ui.view.standardscripts;

import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.standardscripts.StandardScriptsWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Hosts the catalogue of standard scripts. The id keeps the internal.view package name the handler opens.
 */
public class StandardScriptsView extends RfeViewPart {

	/** The ID of the view as specified by the extension. */
	public static final String ID = "com.raldefen.renrotix.internal.view.standardscripts.StandardScriptsView";

	private StandardScriptsWidget widget;

	@Override
	public void createPartControl(Composite parent) {
		widget = new StandardScriptsWidget(parent);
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
