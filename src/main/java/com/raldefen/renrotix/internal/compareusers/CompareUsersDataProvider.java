/*
 * Serves the cells of the user comparison grid from the model, with one row per entity and one
 * column per user. Display values, export values and style labels all check isApplicable first, so
 * cells that do not apply are blank on screen, "NA" in exports and get only a special style label.
 * When highlighting is on, every cell of a row whose values differ across users gets a highlight
 * label. Edits are ignored, and tooltips come from the model, trimmed.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridDataProvider;
import com.raldefen.renrotix.internal.common.datatable.HAlign;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersBaseAccess;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class CompareUsersDataProvider implements DatagridDataProvider, IConfigLabelAccumulator {
	private CompareUsersModel model;
	private Datagrid datagrid;
	private boolean highlightDifferences;
	
	public CompareUsersDataProvider(CompareUsersModel model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getEntities().size();
	}

	@Override
	public int getColumnCount() {
		return model.getUsers().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		// Cells that do not apply show blank on screen, while getExportValue writes "NA" for them.
		if (!model.isApplicable(colIndex, rowIndex)) {
			return "";
		}
		
		Object value = model.getValue(colIndex, rowIndex);
		if (value == null) {
			return "";
		}
		
		return value;
	}
	
	@Override
	public Object getExportValue(int colIndex, int rowIndex) {
		if (!model.isApplicable(colIndex, rowIndex)) {
			return "NA";
		}
		
		Object value = model.getValue(colIndex, rowIndex);
		if (value == null) {
			return "";
		}
		
		// An access value is exported as its code, a blank line, then the trimmed tooltip; code
		// "R" with tooltip " Read " gives "R\n\nRead".
		if (value instanceof CompareUsersBaseAccess access) {
			return access.getAccessCode() + "\n\n" + model.getTooltip(colIndex, rowIndex).trim();
		}
		
		return value;
	}

	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue) {
	}

	@Override
	public void accumulateConfigLabels(LabelStack labels, int colIndex, int rowIndex) {
		if (!model.isApplicable(colIndex, rowIndex)) {
			// Returns early, so such cells get no highlight, alignment or value labels.
			labels.addLabel("RENROTIX_NULL3");
			return;
		}
		
		Object value = model.getValue(colIndex, rowIndex);
 		// The check is for the whole row, so when it differs each applicable cell in that row is
 		// highlighted, not only the cells that differ.
 		if (highlightDifferences) {
			CompareUsersEntity e = model.getEntity(rowIndex);
			if (model.isRowDiffers(e)) {
				labels.addLabel("RENROTIX_HIGHLIGHT3");
			}
		}
		
		labels.addLabel(HAlign.center.getConfigLabel());
		
		// Access values bring their own style labels, Boolean values get a true or false label,
		// and other values get only the alignment label.
		if (value instanceof CompareUsersBaseAccess) {
			((CompareUsersBaseAccess) value).getDatagridLabels().forEach(label -> labels.addLabel(label));
		}
		else if (value instanceof Boolean) {
			if ((Boolean)value) {
				labels.addLabel("RENROTIX_BOOLEAN_TRUE");
			} else {
				labels.addLabel("RENROTIX_BOOLEAN_FALSE");
			}
		}
	}

	@Override
	public String getTooltip(int colIndex, int rowIndex) {
		return model.getTooltip(colIndex, rowIndex).trim();
	}
	
	public CompareUsersDataProvider setDatagrid(Datagrid datagrid) {
		this.datagrid = datagrid;
		return this;
	}

	/**
	 * Affects only labels computed after the call, so the grid must redraw for the change to show.
	 */
	public void setHighlightDifferences(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
	}
}
