/*
 * Header provider for the grid columns. Text and count come from SoqlDataModel, so they follow
 * form view and the column search, while every column gets the fixed width given at construction.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

public class SoqlDatagridColumnProvider implements DatagridColumnProvider {
	private SoqlDataModel model;
	private int defaultColWidth;

	public SoqlDatagridColumnProvider(SoqlDataModel model, int defaultColWidth) {
		this.model = model;
		this.defaultColWidth = defaultColWidth;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// rowIndex plays no part; header text depends only on the column position.
		return model.getColumnValue(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public int getWidth(int columnIndex) {
		return defaultColWidth;
	}

}
