/*
 * Builds the context menu for a CSV data grid each time a menu request arrives, turning the
 * request's anchor row, anchor column and selection into actions that call back into the grid. Row
 * and column editing actions and Save Changes are added only when the options are editable. View
 * Value, Refresh, the copy and scroll actions and a Highlight submenu are added in both modes. The
 * grid and options are fixed at construction and used by every menu built. Each lambda calls the
 * request's getters when the action runs, not when the menu is built.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class CsvDatagridMenuBuilder implements DatagridMenuProvider {

	private final CsvDatagrid csvDatagrid;
	private CsvDatagridOptions options;

	public CsvDatagridMenuBuilder(CsvDatagrid csvDatagrid, CsvDatagridOptions options) {
		this.csvDatagrid = csvDatagrid;
		this.options = options;
	}

	@Override
	public void populateMenu(DatagridMenuRequest req) {
		RfeMenuManager menuManager = req.getMenuManager();
		
		// Unlike Duplicate Row below, this action has no anchor check, so it is listed even when
		// the anchor row or column is negative.
		menuManager.add(Utils.newAction("View Value", () -> csvDatagrid.viewValue(req.getAnchorRow(), req.getAnchorColumn())));
		
		menuManager.add(new Separator());

		if (options.isEditable()) {
			
			menuManager.add(Utils.newAction("Add Row", () -> csvDatagrid.addRow(req.getAnchorRow())));
			menuManager.add(Utils.newAction("Add Rows", () -> {
				// The prompt shows the anchor as a 1-based row number, so anchor index 4 displays
				// Row#5; the parsed count goes to addRows with no range check here.
				int count = Dtils.parseIntOrZero(Utils.openInput("How many rows?", "How many rows you would like to add at Row#" + (req.getAnchorRow() + 1)));
				csvDatagrid.addRows(req.getAnchorRow(), count);
			}));
			// Only offered when there is an anchor row, that is an index of zero or more.
			if (req.getAnchorRow() >= 0) {
				menuManager.add(Utils.newAction("Duplicate Row", () -> csvDatagrid.duplicateRow(req.getAnchorRow())));
			}
			// Both delete actions, here and for columns below, need a selection; rows receive the
			// whole selection, columns only its selected columns.
			if (req.isSelected()) {
				menuManager.add(Utils.newAction("Delete Row(s)", () -> csvDatagrid.deleteRows(req.getSelection())));
			}
	
			menuManager.add(new Separator());
	
			menuManager.add(Utils.newAction("Add Column", () -> csvDatagrid.addColumn()));
			menuManager.add(Utils.newAction("Add Columns", () -> csvDatagrid.addColumns()));
			menuManager.add(Utils.newAction("Add Columns from Clipboard Lines", () -> csvDatagrid.addColumnsFromClipboardLines()));
			menuManager.add(Utils.newAction("Add Columns from Clipboard CSV", () -> csvDatagrid.addColumnsFromClipboardCsv()));
			
			// The three single-column actions need an anchor column index of zero or more.
			if (req.getAnchorColumn() >= 0) {
				menuManager.add(Utils.newAction("Duplicate Column", () -> csvDatagrid.duplicateColumn(req.getAnchorColumn())));
				menuManager.add(Utils.newAction("Rename Column", () -> csvDatagrid.renameColumn(req.getAnchorColumn())));
				menuManager.add(Utils.newAction("Delete Column", () -> csvDatagrid.deleteColumn(req.getAnchorColumn())));
			}
			if (req.isSelected()) {
				menuManager.add(Utils.newAction("Delete Columns", () -> csvDatagrid.deleteColumns(req.getSelection().getSelectedColumns())));
			}
	
			menuManager.add(new Separator());

			menuManager.add(Utils.newAction("Save Changes", () -> csvDatagrid.save()));
		}

		// Added in both modes, so in a read-only menu it follows the separator after View Value
		// directly.
		menuManager.add(new Separator());

		// Refresh depends on the grid itself, not on the editable option.
		if (csvDatagrid.isRefreshable()) {
			menuManager.add(Utils.newAction("Refresh", () -> csvDatagrid.refresh()));
		}

		menuManager.add(new Separator());

		// The anchor column is passed unchecked, as with View Value.
		menuManager.add(Utils.newAction("Copy Column Name", () -> csvDatagrid.copyColumnName(req.getAnchorColumn())));
		menuManager.add(Utils.newAction("Copy Column Names as Lines", () -> csvDatagrid.copyColumnNames()));
		menuManager.add(Utils.newAction("Copy Column Names as CSV", () -> csvDatagrid.copyHeaderRow()));

		menuManager.add(new Separator());

		menuManager.add(Utils.newAction("Scroll to Column", () -> csvDatagrid.scrollToColumn()));
		menuManager.add(Utils.newAction("Scroll to Row", () -> csvDatagrid.scrollToRow()));

		menuManager.add(new Separator());

		// The Highlight entries go into a separate submenu manager, which is appended as the last
		// item of the main menu.
		MenuManager highMgr = new MenuManager("Highlight");

		highMgr.add(Utils.newAction("All Matching Cells", () -> csvDatagrid.highlightMatchingCells(req.getAnchorRow(), req.getAnchorColumn())));
		highMgr.add(Utils.newAction("All Matching Cells in Row", () -> csvDatagrid.highlightMatchingCellsInRow(req.getAnchorRow(), req.getAnchorColumn())));
		highMgr.add(Utils.newAction("All Matching Cells in Column", () -> csvDatagrid.highlightMatchingCellsInColumn(req.getAnchorRow(), req.getAnchorColumn())));
		highMgr.add(new Separator());
		highMgr.add(Utils.newAction("Blank Rows", () -> csvDatagrid.highlightBlankRows()));
		highMgr.add(Utils.newAction("Duplicate Rows", () -> csvDatagrid.highlightDuplicateRows()));
		// Same guard as Duplicate Row: only offered for an anchor row index of zero or more.
		if (req.getAnchorRow() >= 0) {
			highMgr.add(Utils.newAction("Selected Row", () -> csvDatagrid.highlightRows(req.getAnchorRow())));
		}
		highMgr.add(new Separator());
		highMgr.add(Utils.newAction("Show only Highlighted Rows", () -> csvDatagrid.showOnlyHighlightedRows()));
		highMgr.add(new Separator());
		highMgr.add(Utils.newAction("Clear All Highlights", () -> csvDatagrid.clearHighlights()));
		
		menuManager.add(highMgr);

	}
}
