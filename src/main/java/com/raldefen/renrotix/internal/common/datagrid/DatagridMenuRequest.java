/*
 * Value object handed to a DatagridMenuProvider: the wrapped menu manager to add items to, the
 * selection, the anchor row and column, and an optional grid.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.renrotix.internal.common.RfeMenuManager;

public class DatagridMenuRequest {
	
	private RfeMenuManager menuManager;
	private int anchorRow;
	private int anchorColumn;
	private DatagridSelection selection;
	/**
	 * The constructor does not set this field; it stays null until setGrid is called.
	 */
	private Datagrid grid;

	public DatagridMenuRequest(RfeMenuManager menuManager, DatagridSelection selection, int anchorRow, int anchorColumn) {
		this.menuManager = menuManager;
		this.selection = selection;
		this.anchorRow = anchorRow;
		this.anchorColumn = anchorColumn;
	}

	public RfeMenuManager getMenuManager() {
		return menuManager;
	}

	public int getAnchorColumn() {
		return anchorColumn;
	}

	public int getAnchorRow() {
		return anchorRow;
	}

	public DatagridSelection getSelection() {
		return selection;
	}
	
	@Override
	public String toString() {
		return "DatagridMenuBuilderRequest [anchorRow=" + anchorRow + ", anchorColumn=" + anchorColumn + ", selection="
				+ selection + "]";
	}

	/**
	 * Returns true whenever a selection object was supplied, whatever it contains; only a null
	 * selection gives false.
	 */
	public boolean isSelected() {
		if(selection != null) {
			return true;
		}
		return false;
	}

	public Datagrid getGrid() {
		return grid;
	}

	public DatagridMenuRequest setGrid(Datagrid grid) {
		this.grid = grid;
		return this;
	}
	
}
