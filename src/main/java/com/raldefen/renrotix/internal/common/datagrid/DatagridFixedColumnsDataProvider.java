/*
 * Column provider over a fixed list of column names: each column's value is its name at any row,
 * and null past the end.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import java.util.List;

public class DatagridFixedColumnsDataProvider implements DatagridColumnProvider {
    private final List<String> columns;
	private DatagridOptions options;
	private List<Integer> columnWidths;

    public DatagridFixedColumnsDataProvider(DatagridOptions options, List<String> columns) {
        this(options, columns, null);
    }

    public DatagridFixedColumnsDataProvider(DatagridOptions options, List<String> columns, List<Integer> sizes) {
    		this.options = options;
        this.columns = columns;
        this.columnWidths = sizes;
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        if (columnIndex < columns.size()) {
        		return columns.get(columnIndex);
        }

        return null; // out of range
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

	@Override
	public int getWidth(int columnIndex) {
		if (this.columnWidths != null && columnIndex < this.columnWidths.size()) {
			// Stored widths are scaled by 1.5 and truncated, so 100 gives 150 and 33 gives 49.
			// Columns without a stored width use the default from the options.
			return (int) (this.columnWidths.get(columnIndex) * 1.5);
		} else {
			return options.getDefaultColumnWidth();
		}
	}
}
