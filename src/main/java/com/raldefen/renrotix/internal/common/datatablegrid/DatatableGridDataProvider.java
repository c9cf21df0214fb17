/*
 * Adapts a DatatableModel and its DatatableOptions to the grid's data-provider interface. Row
 * indexes address the model's filtered records, and column indexes address the options' column
 * list, so both are positions in the current filtered view. Reads, writes and tooltips go through
 * the model, which receives the column object and the record rather than raw indexes.
 * accumulateConfigLabels builds the style labels for each cell from CRUD status, table and column
 * label providers, error providers, alignment, search highlight and update status.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableModel;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.HAlign;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class DatatableGridDataProvider<T> implements DatagridDataProvider {
	private final DatatableOptions<T> options;
	private DatatableModel<T> model;

	public DatatableGridDataProvider(DatatableOptions<T> options, DatatableModel<T> model) {
		this.options = options;
		this.model = model;
	}

	@Override
	public int getRowCount() {
		// Counts filtered records only, so rows hidden by the model's filter never reach the grid.
		return model.getFilteredRecords().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		DatatableCol<T> column = getColumn(columnIndex);
		Object value = model.getValue(column, getRow(rowIndex));
		// For boolean columns, a false value (as TypeUtils.toBoolean reads it) is shown as an
		// empty string, so only true cells show content; true values pass through unchanged.
		if (column.isBoolean() && !TypeUtils.toBoolean(value)) {
			return "";
		}
		return value;
	}

	/**
	 * The row index is a position in the filtered list, not in the full record set, so it shifts
	 * whenever the filter changes.
	 */
	private T getRow(int rowIndex) {
		return model.getFilteredRecords().get(rowIndex);
	}

	private DatatableCol<T> getColumn(int columnIndex) {
		return options.getColumns().get(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return options.getColumns().size();
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		model.setValue(getColumn(columnIndex), getRow(rowIndex), newValue);
	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(getColumn(colIndex), getRow(rowIndex));
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		T row = getRow(rowPosition);
		DatatableCol<T> column = getColumn(columnPosition);
		// Each cell gets a label built from its column's UI label, e.g. a column labelled Name
		// yields COL_Name, so style configuration can target one column by its label.
		configLabels.addLabel(new StringBuilder("COL_").append(column.getUILabel()).toString());

		// CRUD labels apply only to editable tables whose record implements CrudStatusProvider;
		// the else-if chain gives error precedence over deleted, deleted over new, and new over
		// updated, so this block adds at most one of them.
		if (options.isEditable() && (row instanceof CrudStatusProvider)) {
			CrudStatusProvider crudProvider = (CrudStatusProvider) row;
			if (crudProvider.isErrored()) {
				configLabels.addLabel("RENROTIX_ERROR_ROW");
			} else if (crudProvider.isDeleted()) {
				configLabels.addLabel("RENROTIX_DELETED2");
			} else if (crudProvider.isNew()) {
				configLabels.addLabel("RENROTIX_NEW");
			} else if ((column.isEditable() || column.isShowUpdateStatus()) && crudProvider.isUpdated(column.getUILabel())) {
				configLabels.addLabel("RENROTIX_UPDATED");
			}
		}

		if (options.getConfigLabelsProvider() != null) {
			// Table-wide labels come from the options provider and are added for every column of
			// the row.
			Utils.initList(options.getConfigLabelsProvider().apply(row)).forEach(
					label -> configLabels.addLabel(label));
		}

		if (column.getErrorsProvider() != null) {
			List<String> errors = column.getErrorsProvider().apply(row);
			// A column-level error marks the cell with the same label used for errored CRUD rows;
			// the provider's list is used directly, so it must not be null.
			if (!errors.isEmpty()) {
				configLabels.addLabel("RENROTIX_ERROR_ROW");
			}
		}

		// Boolean columns return here after centering and the true label, so they never get the
		// column's own alignment, search highlight, column labels or update-status label.
		if (column.isBoolean()) {
			configLabels.addLabel(HAlign.center.getConfigLabel());
			if (TypeUtils.toBoolean(column.getDisplayValueProvider().apply(row))) {
				configLabels.addLabel("RENROTIX_BOOLEAN_TRUE");
			}
			return;
		}

		configLabels.addLabel(column.getHalign().getConfigLabel());

		// The highlight is added only while a search is active and the model reports that this
		// column's value in the row matches.
		if (!model.isSearchEmpty() && model.isSearchMatches(column, row)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT");
		}
		
		if (column.getConfigLabelsProvider() != null) {
			Utils.initList(column.getConfigLabelsProvider().apply(row)).forEach(label -> configLabels.addLabel(label));
		}

		// The column's update-status provider can add the updated label on its own, independently
		// of the CRUD branch above.
		if (column.getUpdateStatusProvider() != null && column.getUpdateStatusProvider().apply(row)) {
			configLabels.addLabel("RENROTIX_UPDATED");
		}
	}

}
