/*
 * Holds a selection as two lists, one of row indices and one of column indices. DatagridUtils
 * builds it from a SelectionLayer and later reads it back to restore that selection. The
 * constructor keeps the lists it is given and the getters return those same lists, so changes made
 * through a getter change this selection.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import java.util.ArrayList;
import java.util.List;

public class DatagridSelection  {
	
	private List<Integer> selectedRows = new ArrayList<>();
	private List<Integer> selectedColumns = new ArrayList<>();

	public DatagridSelection() {
		this(new ArrayList<>(), new ArrayList<>());
	}

	public DatagridSelection(List<Integer> rows, List<Integer> columns) {
		this.selectedRows = rows;
		this.selectedColumns = columns;
	}

	public List<Integer> getSelectedColumns() {
		return selectedColumns;
	}

	public List<Integer> getSelectedRows() {
		return selectedRows;
	}

	public boolean isRowSelected(int row) {
		return selectedRows.contains(row);
	}

	public boolean isColumnSelected(int column) {
		return selectedColumns.contains(column);
	}

	public int getSelectedRowsCount() {
		return selectedRows.size();
	}

	public int getSelectedColumnsCount() {
		return selectedColumns.size();
	}

	/**
	 * True when either list has entries, so a selection with rows but no columns counts as
	 * selected.
	 */
	public boolean isSelected() {
		if (selectedColumns.isEmpty() && selectedRows.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * This is not the negation of isSelected. Rows with no columns make the selection both
	 * selected and empty, because only having both rows and columns makes it non-empty.
	 */
	public boolean isEmpty() {
		if (!selectedColumns.isEmpty() && !selectedRows.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DatagridSelection [selectedRows=");
		builder.append(selectedRows);
		builder.append(", selectedColumns=");
		builder.append(selectedColumns);
		builder.append("]");
		return builder.toString();
	}
	
	

}
