/*
 * Supplies the column-header row of the matrix grid. There is one centered header cell per visible
 * model column, showing its display label at the configured default column width.
 */
package com.raldefen.renrotix.internal.common.datagridmatrix;

import com.raldefen.renrotix.internal.common.datagrid.DatagridColumnProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class DatagridMatrixColumnHeaderProvider<R, C> implements DatagridColumnProvider {
	
	private DatagridMatrixModel<R, C> model;

	public DatagridMatrixColumnHeaderProvider(DatagridMatrixModel<R, C> model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getColumnsSize();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getDisplayLabel(model.getColumn(columnIndex));
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.CENTER;
	}

	@Override
	public int getWidth(int columnIndex) {
		return model.getOptions().getDefaultColumnWidth();
	}
	
}
