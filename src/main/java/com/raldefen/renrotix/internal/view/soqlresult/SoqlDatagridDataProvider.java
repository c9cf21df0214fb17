/*
 * Adapts SoqlDataModel to the grid body: values, edits, counts and tooltips pass straight to the
 * model, and accumulateConfigLabels picks style labels for each cell from the record's state.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class SoqlDatagridDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {
	private SoqlDataModel model;
	private SoqlQueryState queryState;

	public SoqlDatagridDataProvider(SoqlDataModel model) {
		this.model = model;
		// Captured once here; a later setQueryState on the model does not change it.
		this.queryState = model.getQueryState();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		return model.getDataDisplayValue(colIndex, rowIndex);
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
		model.setDataValue(colIndex, rowIndex, newValue);
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		if (queryState.isCountQuery()) return;
		String field = model.getColumn(colIndex, rowIndex)
			.getSoqlResponseName();
		SfdcRecord record = model.getRecord(colIndex, rowIndex);

		if (model.isDiff() && !field.equalsIgnoreCase("id")) {
			if (model.isDiff(record, field)) {
				configLabels.addLabelOnTop("RENROTIX_HIGHLIGHT3");
			}
		}

		if (record.isErrored()) {
			configLabels.addLabelOnTop("RENROTIX_ERROR_ROW");
		} else if (record.isDeleted()) {
			configLabels.addLabelOnTop("RENROTIX_DELETED");
		} else if (record.isNew()) {
			configLabels.addLabelOnTop("RENROTIX_NEW");
		} else if (record.isUpdated(field)) {
			configLabels.addLabelOnTop("RENROTIX_UPDATED");
		} else if (queryState.getValue(record, field) == null) {
			configLabels.addLabelOnTop("RENROTIX_NULL");
		}

		if (record.isHighlighted(field)) {
			configLabels.addLabelOnTop("RENROTIX_HIGHLIGHT");
		}
	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(colIndex, rowIndex);
	}

	/**
	 * Records left after the row search, counted the same way in form view, where they are
	 * columns.
	 */
	public int getFilteredRowsCount() {
		return model.getRecords()
			.size();
	}

}
