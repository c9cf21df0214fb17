/*
 * Describes one entry for a widget-based view: its name, tooltip, image and a callback that builds
 * its controls inside a given Composite.
 */
package com.raldefen.renrotix.ui.view.widgetedview;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public abstract class WidgetedViewInput {

	public abstract Consumer<Composite> getWidgetCreator();

	public abstract String getName();

	public abstract String getToolTip();

	public abstract String getImage();

}
