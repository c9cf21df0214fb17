/*
 * Supplies the body cells of the comparison grid. Rows are the model's entities and columns its
 * prosets, and each cell shows the AssignType that the model returns. An edit is converted to an
 * AssignType and passed to model.setAssignment. accumulateConfigLabels picks the style labels for
 * each cell, and it checks applicability before highlighting.
 */
package com.raldefen.renrotix.internal.compareusersold;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class UsersCompareDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {
	private UsersCompareModel model;
	/**
	 * This is on by default, so rows that differ are highlighted until it is turned off.
	 */
	private boolean highlightDifferences = true;
	
	public UsersCompareDataProvider(UsersCompareModel model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getEntities().size();
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		return getRawValue(colIndex, rowIndex);
	}
	
	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
		// set the assignment
		AssignType type = Dtils.isBlank(newValue) ? AssignType.unassigned :
			Dtils.tryOf(() -> AssignType.valueOf(newValue.toString()))
			.orElse(null);
		
		// A value that cannot be converted only beeps and leaves the model unchanged.
		if (type == null) {
			Utils.beep();
			return;
		}
		
		model.setAssignment(colIndex, rowIndex, type);
	}
	
	private AssignType getRawValue(int colIndex, int rowIndex) {		
		return model.getAssign(colIndex, rowIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		// A cell whose entity does not apply gets only this label, with no highlight, alignment or
		// assignment label. This check comes before the proset check, so it wins when both fail.
		if (!model.isEntityApplicable(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_NULL3");
			return;
		}
		
		if (!model.isProsetApplicable(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_NULL2");
			return;
		}
		
		
		// At most one highlight is added. Errors win over updates, and updates win over row
		// differences.
		if (model.hasErrors(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_ERROR_ROW");
		} else if (model.isUpdated(colIndex, rowIndex)) {
			// updated
			configLabels.addLabel("RENROTIX_HIGHLIGHT2");
		} else if (highlightDifferences && model.isRowDiffers(rowIndex)) {
			// differ highlighter
			configLabels.addLabel("RENROTIX_HIGHLIGHT3");
		}
		
		configLabels.addLabel("RENROTIX_HALIGN_CENTER");

		AssignType type = getRawValue(colIndex, rowIndex);
		// Any value other than unassigned, including null, is styled as assigned.
		if (type == AssignType.unassigned)
			configLabels.addLabel("RENROTIX_UNASSIGNED");
		else 
			configLabels.addLabel("RENROTIX_ASSIGNED");
	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(colIndex, rowIndex);
	}

	/**
	 * The Boolean is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setHighlightDifferences(Boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
	}
}
