/*
 * Feeds the grid's cells from the shared data model. Each cell's value is the assignment state of
 * one user and one group, and edits become setAssignment calls. Each cell gets style labels for
 * its state, its alignment and any error or pending change. Tooltips come straight from the model.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class GroupAssignerDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {
	
	private GroupAssignerDataModel model;

	private Datagrid datagrid;

	public GroupAssignerDataProvider(GroupAssignerDataModel model) {
		this.model  = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getUsers().size();
	}

	@Override
	public int getColumnCount() {
		return model.getGroups().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return getRawValue(columnIndex, rowIndex);
	}

	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// Blank input unassigns. Any other text must exactly name an AssignType constant such as
		// "assigned"; anything else yields null.
		AssignType type = Dtils.isBlank(newValue) ? AssignType.unassigned : 
				Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
		if (type == null) {
			// Unrecognised input beeps and leaves the model unchanged.
			Utils.beep();
			return;
		}
		model.setAssignment(columnIndex, rowIndex, type);
	}

	private AssignType getRawValue(int columnIndex, int rowIndex) {
		return model.getAssign(columnIndex, rowIndex);
	}

	@Override
	public Object getExportValue(int colIndex, int rowIndex) {
		return getRawValue(colIndex, rowIndex) == AssignType.assigned ? 
				"Assigned" : "";
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnIndex, int rowIndex) {
		AssignType type = getRawValue(columnIndex, rowIndex);
		// Any state other than unassigned gets the assigned label.
		if (type == AssignType.unassigned)
			configLabels.addLabel("RENROTIX_UNASSIGNED");
		else 
			configLabels.addLabel("RENROTIX_ASSIGNED");
		
		configLabels.addLabel("RENROTIX_HALIGN_CENTER");
		// Error styling wins over the pending-change highlight, so a cell that failed to save
		// shows only the error label.
		if (model.hasErrors(columnIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_ERROR_ROW");
		} else if (model.isUpdated(columnIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT2");
		}
	}

	
	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(colIndex, rowIndex);
	}
	
	public GroupAssignerDataProvider setDatagrid(Datagrid datagrid) {
		this.datagrid = datagrid;
		return this;
	}
	
}
