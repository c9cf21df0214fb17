/*
 * Feeds the body cells of the permission-set grid from the model. Reading a cell asks the model
 * for its assignment state, and writing one parses the edited value into an AssignType and hands
 * it to setAssignment. The label accumulator tags each cell for styling by validity, state, errors
 * and pending change.
 */
package com.raldefen.renrotix.internal.bulkassigner.permsets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class PermAssignerDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {

	private PermAssignerDataModel model;

	private Datagrid datagrid;
	
	public PermAssignerDataProvider(PermAssignerDataModel model) {
		this.model = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getUsers().size();
	}
	
	@Override
	public int getColumnCount() {
		return model.getPermSets().size();
	}
	
	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// Cells where the perm set's license does not fit the user show blank and carry only the
		// RENROTIX_NULL label.
		if (! model.isValidCombination(columnIndex, rowIndex))
			return "";

		return getRawValue(columnIndex, rowIndex);
	}
	
	@Override
	public Object getExportValue(int colIndex, int rowIndex) {
		// Export writes "NA" for such cells, "Assigned" for assigned ones and an empty string
		// otherwise.
		if (! model.isValidCombination(colIndex, rowIndex))
			return "NA";

		AssignType value = getRawValue(colIndex, rowIndex);
		return value == AssignType.assigned ? "Assigned" : "";
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// A blank value means unassign; otherwise the text must equal an AssignType constant name
		// such as "assigned", and anything else beeps and leaves the model untouched.
		AssignType type = Dtils.isBlank(newValue) ? AssignType.unassigned :
							Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
		if (type == null) {
			Utils.beep();
			return;
		}
		model.setAssignment(columnIndex, rowIndex, type);
	}

	private AssignType getRawValue(int columnIndex, int rowIndex) {
		return model.getAssign(columnIndex, rowIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnIndex, int rowIndex) {
		if (!model.isValidCombination(columnIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_NULL");
			return;
		}

		AssignType type = getRawValue(columnIndex, rowIndex);
		if (type == AssignType.unassigned) 
			configLabels.addLabel("RENROTIX_UNASSIGNED");
		else
			configLabels.addLabel("RENROTIX_ASSIGNED");


		// Horizontal alignment - center for checkbox
		configLabels.addLabel("RENROTIX_HALIGN_CENTER");
		
		// Errors take precedence, so an errored cell never gets the changed-cell highlight.
		if (model.hasErrors(columnIndex, rowIndex)) 
			configLabels.addLabel("RENROTIX_ERROR_ROW");
		else if( model.isUpdated(columnIndex, rowIndex))
			configLabels.addLabel("RENROTIX_HIGHLIGHT2");

	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(colIndex, rowIndex);
	}

	public PermAssignerDataProvider setDatagrid(Datagrid datagrid) {
		this.datagrid = datagrid;
		return this;
	}
}
