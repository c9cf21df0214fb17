package com.raldefen.renrotix.internal.common.datatable;

import java.util.ArrayList;
import java.util.List;

/**
 * Each entry in the DatatableSettings, consisting of column labels and column widths for each table
 */
class DatatableSettingsEntry {
	private String tableId;
	/**
	 * Columns are kept in saved display order. The manager turns each one's position in this list
	 * into that column's order.
	 */
	private List<ColumnSettings> columns = new ArrayList<ColumnSettings>();
	
	public DatatableSettingsEntry() {
	}
	
	public String getTableId() {
		return tableId;
	}
	
	public DatatableSettingsEntry setTableId(String tableId) {
		this.tableId = tableId;
		return this;
	}
	
	public List<ColumnSettings> getColumns() {
		return columns;
	}
	
	public DatatableSettingsEntry setColumns(List<ColumnSettings> columns) {
		this.columns = columns;
		return this;
	}
}
