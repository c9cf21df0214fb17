/*
 * Adapts the caller's object-keyed DatagridMatrixDataProvider to the grid's index-based data and
 * label interfaces. Each call maps grid indices to the model's current row and column objects,
 * then delegates to the data provider in the options. After a search filter, row index 0 is
 * therefore the first matching row, not the first input row.
 */
package com.raldefen.renrotix.internal.common.datagridmatrix;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class DatagridMatrixDataProviderInternal<R, C> implements DatagridDataProvider, IConfigLabelAccumulator {
	
	private DatagridMatrixModel<R, C> model;

	public DatagridMatrixDataProviderInternal(DatagridMatrixModel<R, C> model) {
		this.model = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getRowsSize();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnsSize();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		// Argument order differs: the grid passes the column first, while the data provider takes
		// the row first.
		return model.getOptions().getDataProvider().getValue(model.getRow(rowIndex), model.getColumn(colIndex));
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
		model.getOptions().getDataProvider().setValue(model.getRow(rowIndex), model.getColumn(colIndex), newValue);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		List<String> labels = model.getOptions().getDataProvider().getLabels(model.getRow(rowIndex), model.getColumn(colIndex));
		// A null or empty label list leaves the stack unchanged; otherwise the labels are added in
		// list order.
		if (labels == null || labels.isEmpty()) {
			return;
		}
		for (String label: labels) {
			configLabels.addLabel(label);
		}
	}
	
	@Override
	public Object getExportValue(int colIndex, int rowIndex) {
		return model.getOptions().getDataProvider().getExportValue(model.getRow(rowIndex), model.getColumn(colIndex));
	}
	
	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getOptions().getDataProvider().getTooltip(model.getRow(rowIndex), model.getColumn(colIndex));
	}

}
