/*
 * Opens a popup menu when the right mouse button is pressed in the table body. The menu has a
 * single item, which auto-resizes the selected columns.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.menu.PopupMenuAction;
import org.eclipse.nebula.widgets.nattable.ui.menu.PopupMenuBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;

public class ExportMenuConfiguration extends AbstractUiBindingConfiguration {

	private final Menu debugMenu;

	public ExportMenuConfiguration(NatTable natTable) {

		// The menu is built once, so the table must exist before this configuration is created.
		// The same Menu is reused for every right-click.
		debugMenu = new PopupMenuBuilder(natTable)
				.withAutoResizeSelectedColumnsMenuItem().build();
	}

	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// SWT.NONE limits the match to presses made with no modifier keys held.
		uiBindingRegistry.registerMouseDownBinding(
				new MouseEventMatcher(SWT.NONE, GridRegion.BODY, MouseEventMatcher.RIGHT_BUTTON),
				new PopupMenuAction(debugMenu));
	}
}
