/*
 * Builds the grid's right-click menu for a CsvDatagrid2: View Value when cells are selected,
 * record and field edit actions when both options and license allow editing, Refresh, Save, and a
 * Copy submenu. Each action calls back into the CsvDatagrid2 passed in, which runs its own license
 * and read-state checks.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

public class CsvMenuProvider implements DatagridMenuProvider {
	private CsvDatagrid2 grid;
	private CsvOptions options;

	public CsvMenuProvider(CsvDatagrid2 grid, CsvOptions options) {
		this.grid = grid;
		this.options = options;
	}
	
	@Override
	public void populateMenu(DatagridMenuRequest req) {		
		RfeMenuManager mgr = req.getMenuManager();
		DatagridSelection selection = req.getSelection();

		if(selection.isSelected()) {
			// Opens the value at the anchor cell where the menu was requested.
			mgr.add(Utils.newAction("View Value", () -> grid.viewValue(req.getAnchorRow(), req.getAnchorColumn())));
			mgr.separator();
		}

		if(isEditEnabled()) {
			mgr.add(Utils.newAction("Add Record", () -> grid.addRow()));
			mgr.add(Utils.newAction("Add Records", () -> grid.addRows()));
			// Duplicate needs an anchor row, while delete needs any selection.
			if(req.getAnchorRow() >= 0) {
				mgr.add(Utils.newAction("Duplicate Records", () -> grid.duplicateRecords()));
			}
			if(req.isSelected()) {
				mgr.add(Utils.newAction("Delete Records", () -> grid.deleteRecords()));
			}
			mgr.separator();
			mgr.add(Utils.newAction("Add Fields", () -> grid.addColumns()));
			// Actions on existing fields need an anchor column.
			if(req.getAnchorColumn() >= 0) {
				mgr.add(Utils.newAction("Rename Field", () -> grid.renameColumn()));
				mgr.add(Utils.newAction("Duplicate Fields", () -> grid.duplicateColumns()));
				mgr.add(Utils.newAction("Delete Fields", () -> grid.deleteFields()));
			}
		}
		mgr.separator();
		mgr.add(Utils.newAction("Refresh", () -> grid.refresh()));

		// Save uses the same edit condition as the edit actions.
		if(isEditEnabled()) {			
			mgr.add(Utils.newAction("Save Changes", () -> grid.save(null)));
		}

		mgr.separator();
		RfeMenuManager copyMenu = new RfeMenuManager("Copy", null);
		mgr.add(copyMenu.getMenuManager());
		copyMenu.add("Copy Values", () -> grid.copyValues());

		// Column Names
		copyMenu.separator();
		// Separators are tab, newline and comma in turn.
		copyMenu.add("Copy Column Names", () -> grid.copyColumnNames("\t"));
		copyMenu.add("Copy Column Names as Lines", () -> grid.copyColumnNames("\n"));
		copyMenu.add("Copy Column Names as CSV", () -> grid.copyColumnNames(","));
		
		// data
		copyMenu.separator();
		// Copies the selected columns of every visible record, tab or comma separated.
		copyMenu.add("Copy Columns", () -> grid.copyColumns("\t"));		
		copyMenu.add("Copy Columns as CSV", () -> grid.copyColumns(","));
}

	private boolean isEditEnabled() {
		if(options.isEditable() && LicenseLimits.instance.isEditingCsvFilesEnabled())
			return true;
		
		return false;
	}

}
