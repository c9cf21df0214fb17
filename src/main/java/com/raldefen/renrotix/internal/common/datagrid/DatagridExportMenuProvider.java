/*
 * Wraps an optional menu provider and adds data export entries to the grid's context menu.
 * populateMenu lets the delegate fill the menu first. It then builds field lists for all columns
 * and for the selected columns, taking each name from the column provider's value at row 0 and
 * putting the row header first when it is exported. Records reach ExportManager as lambdas, so
 * getAllRecords and getSelectedRecords build them only when an export calls for them.
 * getSelectedRecords reads the grid's selection at that moment, not the menu request's.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.export.ExportManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds Export functionality that exposes export menu items and passes control
 * to data/column/row providers for handling data to be exported
 */
public class DatagridExportMenuProvider implements DatagridMenuProvider {
	private DatagridMenuProvider menuProvider; // delegated provider
	private DatagridDataProvider dataProvider;
	private DatagridColumnProvider columnProvider;
	private ExportManager exportManager = new ExportManager();
	private Datagrid grid;
	private DatagridRowProvider rowProvider;
	private DatagridOptions options;
	private String rowHeaderName;

	/**
	 * @param menuProvider   can be null
	 */
	public DatagridExportMenuProvider(Datagrid grid, DatagridOptions options, DatagridColumnProvider columnProvider,
			DatagridRowProvider rowProvider, DatagridDataProvider dataProvider, DatagridMenuProvider menuProvider) {
		this.grid = grid;
		this.options = options;
		this.rowProvider = rowProvider;
		this.columnProvider = columnProvider;
		this.dataProvider = dataProvider;
		this.menuProvider = menuProvider;
		// Key of the row-header column in exported fields and records, falling back to <row
		// header> when the option is blank.
		rowHeaderName = Dtils.firstNotBlank(options.getExportRowHeaderColumnName(), "<row header>");
	}

	@Override
	public void populateMenu(DatagridMenuRequest req) {
		RfeMenuManager mgr = req.getMenuManager();
		// The separator follows delegated items only, so without a delegate the menu starts
		// directly with the export entries.
		if (menuProvider != null) {
			menuProvider.populateMenu(req);
			mgr.separator();
		}

		List<Field> fields = new ArrayList<>();
		for (int i = 0; i < columnProvider.getColumnCount(); i++) {
			Object dataValue = columnProvider.getDataValue(i, 0);
			fields.add(new Field(TypeUtils.toString(dataValue)));
		}
		if (options.isIncludeRowHeaderInExport() && rowProvider != null) {
			// Index 0 puts the row header ahead of every data column, in the same position as in
			// selectedFields below.
			fields.add(0, new Field(rowHeaderName));
		}

		List<Field> selectedFields = new ArrayList<>();
		DatagridSelection selection = req.getSelection();
		for (int i = 0; i < selection.getSelectedColumnsCount(); i++) {
			Object dataValue = columnProvider.getDataValue(selection.getSelectedColumns().get(i), 0);
			selectedFields.add(new Field(TypeUtils.toString(dataValue)));
		}
		if (options.isIncludeRowHeaderInExport() && rowProvider != null) {
			selectedFields.add(0, new Field(rowHeaderName));
		}

		// The selected and total row counts are passed alongside the two record suppliers; the
		// last two arguments are consumers taken straight from the options.
		exportManager.addMenuItems("Data Export", mgr, selectedFields, fields, selection == null ? 0 : selection.getSelectedRowsCount(),
				rowProvider != null ? rowProvider.getRowCount() : 0, () -> getSelectedRecords(), () -> getAllRecords(),
				options.getCopyOtherConsumer(), options.getExportOtherConsumer());
	}

	private List<Record> getAllRecords() {
		List<Record> recs = new ArrayList<>();
		int rowsCount = dataProvider.getRowCount();
		for (int i = 0; i < rowsCount; i++) {
			recs.add(createRecord(i));
		}

		return recs;
	}
	
	private List<Record> getSelectedRecords() {
		List<Record> recs = new ArrayList<>();
		DatagridSelection selection = grid.getSelection();
		for (int i = 0; i < selection.getSelectedRowsCount(); i++) {
			recs.add(createRecord(selection.getSelectedRows().get(i)));
		}

		return recs;
	}
	
	/**
	 * Each key is the same row-0 column name used for the menu's field lists, so record keys line
	 * up with those fields. The values come from the data provider's getExportValue for that
	 * column and row.
	 */
	private Record createRecord(int rowIndex) {
		Record rec = new Record();
		if (options.isIncludeRowHeaderInExport() && rowProvider != null) {
			rec.set(rowHeaderName, rowProvider.getDataValue(0, rowIndex));
		}
		
		for (int i = 0; i < columnProvider.getColumnCount(); i++) {
			String fieldName = columnProvider.getDataValue(i , 0).toString();
			
			Object value = dataProvider.getExportValue(i ,rowIndex);
			rec.set(fieldName, value);
		}
		
		return rec;
	}
}
