/*
 * Presents a tab security model as a grid whose rows are the model's entities and whose columns
 * are its prosets, each cell holding a TabAssignType. Reads and edits go straight to the model
 * through getAssignment and setAssignment. accumulateConfigLabels turns the model's per-cell state
 * into style labels for the table.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class TabSecurityDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {
	
	private TabSecurityModel model;
	private Datagrid datagrid;
	/**
	 * Defaults to true; when false, the row-difference label is no longer added, but error and
	 * updated labels still are.
	 */
	private boolean highlightDifferences = true;
	
	public TabSecurityDataProvider(TabSecurityModel model) {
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
	public Object getExportValue(int colIndex, int rowIndex) {
		// Only the two default states get text; every other value, such as Unassigned, exports as
		// an empty string.
		switch (getRawValue(colIndex, rowIndex)) {
		case DefaultOn: return "Default On";
		case DefaultOff: return "Default Off";
		default: return "";
		}
	}
	
	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
		// Blank input clears the cell to Unassigned; other text must match an enum constant name
		// exactly, so "DefaultOn" parses but the export text "Default On" gives null.
		TabAssignType type = 
				Dtils.isBlank(newValue) ? 
						TabAssignType.Unassigned : 
						Dtils.tryOf(() -> TabAssignType.valueOf(newValue.toString())).orElse(null);
		// Input that does not parse leaves the model unchanged and only sounds a beep.
		if (type == null) {
			Utils.beep();
			return;
		}
		model.setAssignment(colIndex, rowIndex, type);
	}

	private TabAssignType getRawValue(int colIndex, int rowIndex) {
		return model.getAssignment(colIndex, rowIndex);
	}
	
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
		// Cells that do not apply get only this label, skipping the state and alignment labels
		// below.
		if (!model.isEntityApplicable(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_NULL3");
			return;
		}
		
		// At most one state label is added: errors take precedence over an update, and an update
		// takes precedence over a row-wide difference.
		if (model.hasErrors(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_ERROR_ROW");
		} else if (model.isUpdated(colIndex, rowIndex)) {
			configLabels.addLabel("RENROTIX_HIGHLIGHT2");
		} else if (highlightDifferences) {
			if (model.isRowDiffers(rowIndex)) {
				configLabels.addLabel("RENROTIX_HIGHLIGHT3");
			}
		}
		
		configLabels.addLabel("RENROTIX_HALIGN_CENTER");
		TabAssignType type = getRawValue(colIndex, rowIndex);
		if (type == TabAssignType.Unassigned) {
			configLabels.addLabel("RENROTIX_UNASSIGNED");
		} else {
			configLabels.addLabel(type.isDefaultOn() ? "RENROTIX_ASSIGNED" : "RENROTIX_ASSIGNED_DISABLED");
		}
	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(colIndex, rowIndex);
	}

	public TabSecurityDataProvider setDatagrid(Datagrid datagrid) {
		this.datagrid = datagrid;
		return this;
	}

	public void setHighlightDifferences(Boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
	}

}
