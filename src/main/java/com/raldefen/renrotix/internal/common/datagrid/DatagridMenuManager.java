/*
 * Owns a JFace context menu for a NatTable whose items are rebuilt every time it opens. The
 * listener works on a menu that has just been cleared and hands the menu provider a request with
 * the current selection and the row and column indices last set on this object.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.common.RfeMenuManager;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.swt.widgets.Menu;

public class DatagridMenuManager {
	private Menu menu;
	private MenuManager menuManager = new MenuManager();
	/**
	 * Both indices start at 0 and are read only when the menu opens, so callers must set them
	 * before it shows.
	 */
	private int rowIndex;
	private int columnIndex;

	public DatagridMenuManager(NatTable natTable, SelectionLayer selLayer, DatagridMenuProvider menuProvider) {
		// if set, always rebuild
		menuManager.setRemoveAllWhenShown(true);

		menuManager.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// With no provider the cleared menu stays empty.
				if (menuProvider != null) {
					DatagridMenuRequest req = new DatagridMenuRequest(new RfeMenuManager(manager),
							DatagridUtils.getSelection(selLayer), rowIndex, columnIndex);
					menuProvider.populateMenu(req);
				}
			}
		});

		menu = menuManager.createContextMenu(natTable);

	}

	public Menu getMenu() {
		return menu;
	}

	public DatagridMenuManager setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
		return this;
	}

	public DatagridMenuManager setColumnIndex(int colIndex) {
		this.columnIndex = colIndex;
		return this;
	}

}
