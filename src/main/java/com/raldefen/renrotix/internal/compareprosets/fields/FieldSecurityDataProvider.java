/*
 * Serves a read-only grid of field permissions from the shared FieldSecurityModel, with one row
 * per field and one column per proset. Cell values, export codes and tooltips all come from the
 * model's current value or tooltip for a (column, row) pair. The same class picks each cell's
 * style labels from the model's applicability, error, update and difference state.
 * setHighlightDifferences only changes a flag that accumulateConfigLabels reads, so it takes
 * effect the next time labels are gathered.
 */
package com.raldefen.renrotix.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class FieldSecurityDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {

	private FieldSecurityModel model;
	/**
	 * Off by default, and it only gates the row-difference highlight in accumulateConfigLabels.
	 */
	private boolean highlightDifferences;
	
	public FieldSecurityDataProvider(FieldSecurityModel model) {
		this.model = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getFields().size();
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		return getRawValue(colIndex, rowIndex);
	}

	/**
	 * Edits from the grid are dropped, so nothing is ever written back to the model from here.
	 */
	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {

	}

	private FieldPermission getRawValue(int colIndex, int rowIndex) {
		return model.getCurrentValue(colIndex, rowIndex);
	}

	@Override
	public Object getExportValue(int colIndex, int rowIndex) {
		// Unlike getDataValue, this dereferences the permission, so the model must return a
		// non-null FieldPermission for every exported cell.
		return getRawValue(colIndex, rowIndex).getAccessCode();
	}

	/**
	 * Requires following styles to be registered
	 * <ul>
	 * <li>RENROTIX_NULL3</li>
	 * <li>RENROTIX_HALIGN_CENTER</li>
	 * <li>RENROTIX_ERROR_ROW</li>
	 * <li>RENROTIX_HIGHLIGHT2</li>
	 * <li>RENROTIX_HIGHLIGHT3</li>
	 * <li>ACCESS_WRITE</li>
	 * <li>ACCESS_READ</li>
	 * <li>ACCESS_NONE</li>
	 * </ul>
	 * 
	 */
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		// A cell that does not apply gets only the null style and returns early, so it gets no
		// centring, highlight or access label.
		if (!model.isFieldApplicable(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_NULL3");
			return;
		}
		FieldPermission perm = getRawValue(colIndex, rowIndex);
		Proset proset = model.getProsets().get(colIndex);
		boolean showOnlyCheckBox = proset.isCustom();

		configLabels.addLabel("RENROTIX_HALIGN_CENTER");

		// A cell gets at most one highlight. Errors win over updates, and updates win over row
		// differences. Row differences show only after setHighlightDifferences(true).
		if (model.hasErrors(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_ERROR_ROW");
		} else if (model.isUpdated(colIndex, rowIndex)) { 
			configLabels.addLabel("RENROTIX_HIGHLIGHT2");
		} else if (highlightDifferences && model.isRowDiffers(rowIndex)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT3");
		}

		// Edit is tested before read, so a permission with both flags set is labelled ACCESS_WRITE
		// only.
		if (perm.isEdit()) {
			configLabels.addLabel("ACCESS_WRITE");
		} else if (perm.isRead()) {
			configLabels.addLabel("ACCESS_READ");
		} else {
			configLabels.addLabel("ACCESS_NONE");
		}
	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		String code = model.getTooltip(colIndex, rowIndex);
		// A blank tooltip from the model is shown as "No Access".
		return Dtils.isBlank(code) ? "No Access" : code;
	}

	public void setHighlightDifferences(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
	}
}
