/*
 * Supplies the single row-header column of the matrix grid. There is one cell per visible model
 * row, showing its display label at the configured row-header width with left alignment.
 */
package com.raldefen.renrotix.internal.common.datagridmatrix;

import com.raldefen.renrotix.internal.common.datagrid.DatagridRowProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class DatagridMatrixRowHeaderProvider<R, C> implements DatagridRowProvider {

	private DatagridMatrixModel<R, C> model;

	public DatagridMatrixRowHeaderProvider(DatagridMatrixModel<R, C> model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getRowsSize();
	}

	@Override
	public int getColumnCount() {
		// There is only one header column, so getDataValue and getWidth ignore columnIndex.
		return 1;
	}

	@Override
	public int getWidth(int columnIndex) {
		return model.getOptions().getDefaultRowHeaderWidth();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getDisplayLabel(model.getRow(rowIndex));
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlign() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		configLabels.addLabel("RENROTIX_HALIGN_LEFT");
	}

}
