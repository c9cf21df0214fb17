/*
 * Registers the datagrid's keyboard shortcuts on a NatTable. Freeze and unfreeze use modifier
 * pairs, Ctrl+S goes to the owning Datagrid, and Delete, paste, Enter and Escape act through the
 * table's internal cell clipboard.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.copy.action.ClearClipboardAction;
import org.eclipse.nebula.widgets.nattable.copy.action.PasteDataAction;
import org.eclipse.nebula.widgets.nattable.copy.action.PasteOrMoveSelectionAction;
import org.eclipse.nebula.widgets.nattable.edit.action.DeleteSelectionAction;
import org.eclipse.nebula.widgets.nattable.freeze.action.FreezeGridAction;
import org.eclipse.nebula.widgets.nattable.freeze.action.UnFreezeGridAction;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.KeyEventMatcher;
import org.eclipse.swt.SWT;

public class DatagridUIBindings extends AbstractUiBindingConfiguration {

	private final Datagrid datagrid;
	private NatTable natTable;
	
	public DatagridUIBindings(Datagrid datagrid, NatTable natTable) {
		this.datagrid = datagrid;
		this.natTable = natTable;
	}
	
	@Override
	public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		// MOD1 is Ctrl (Command on macOS) and MOD2 is Shift, so Ctrl+Shift+F freezes the grid and
		// Ctrl+Shift+U unfreezes it.
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.MOD1 | SWT.MOD2, 'f'), new FreezeGridAction());
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.MOD1 | SWT.MOD2, 'u'), new UnFreezeGridAction());
		// Ctrl+S calls save on the Datagrid given to the constructor. The lambda's own natTable
		// and event parameters are ignored.
		uiBindingRegistry.registerKeyBinding(new KeyEventMatcher(SWT.MOD1, 's'), (natTable, event) -> datagrid.save());
		
		// registerFirstKeyBinding puts these bindings ahead of any already registered, so on a key
		// that both match, these run. Delete, Ctrl+V, Enter and Escape map to deletion, paste,
		// paste-or-move and clearing the clipboard.
		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(SWT.DEL), new DeleteSelectionAction());		
		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(SWT.MOD1, 'v'), new PasteDataAction());
		// Enter and Escape use the internal clipboard of the natTable field, so the constructor
		// must receive a non-null table before configureUiBindings runs.
		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(0, SWT.CR), new PasteOrMoveSelectionAction(natTable.getInternalCellClipboard()));
		uiBindingRegistry.registerFirstKeyBinding(new KeyEventMatcher(0, SWT.ESC), new ClearClipboardAction(natTable.getInternalCellClipboard()));

	}
}
