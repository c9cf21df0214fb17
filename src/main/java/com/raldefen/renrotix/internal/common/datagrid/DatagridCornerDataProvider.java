package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;

/**
 * Blank cells where the row header column meets the column header rows: as many columns as the
 * row header and as many rows as the column header.
 */
public class DatagridCornerDataProvider implements IDataProvider {

	private final IDataProvider columnHeaderDataProvider;
	private final IDataProvider rowHeaderDataProvider;

	public DatagridCornerDataProvider(IDataProvider columnHeaderDataProvider, IDataProvider rowHeaderDataProvider) {
		this.columnHeaderDataProvider = columnHeaderDataProvider;
		this.rowHeaderDataProvider = rowHeaderDataProvider;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return "";
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// The corner is not editable
	}

	@Override
	public int getColumnCount() {
		return rowHeaderDataProvider.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return columnHeaderDataProvider.getRowCount();
	}
}
