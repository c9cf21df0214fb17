/*
 * Adapts SoqlDataModel to the grid's row provider by delegating row count, per-column width and
 * row values to the model.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;

public class SoqlDatagridRowProvider implements DatagridRowProvider {

	private SoqlDataModel model;

	public SoqlDatagridRowProvider(SoqlDataModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The column index is ignored; the model's whole row value is returned for every column.
		return model.getRowValue(rowIndex);
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getWidth(int columnIndex) {
		return model.getRowWidth(columnIndex);
	}

}
