/*
 * Serves a property list to the Datagrid as two columns, label then value, with one row for each
 * property; setDataValue ignores edits.
 */
package com.raldefen.renrotix.internal.propertydatagrid;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;

import java.util.List;

public class PropertyDatagridRowDataProvider implements DatagridDataProvider {
	
	private List<Property> properties = null;
	
	public PropertyDatagridRowDataProvider(List<Property> properties) {
		this.properties = properties;
	}
	
	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {

		// Column 0 is the label and column 1 the value, and any other index yields null; rowIndex
		// must lie within the list, or get throws.
		if (columnIndex == 0) {
			return properties.get(rowIndex).getLabel();
		}
		else if (columnIndex == 1) {
			return properties.get(rowIndex).getValue();
		}
		return null;
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// Not implemented. Nothing to set
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public int getRowCount() {
		// The count follows whichever list is current, so a list swapped in through setProperties
		// changes the row count on the next read.
		return properties.size();
	}
	
	public PropertyDatagridRowDataProvider setProperties(List<Property> properties) {
		this.properties = properties;
		return this;
	}
}
