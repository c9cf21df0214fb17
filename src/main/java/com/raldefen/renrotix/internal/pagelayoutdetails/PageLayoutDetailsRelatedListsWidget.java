/*
 * Shows the related lists found on page layouts in a grid below a toolbar with row search and a
 * status area. As in the other detail widgets, the toolbar is created first and the grid second,
 * and each reaches the other only through lambdas that read the fields when they run. Unlike the
 * fields and custom buttons widgets, this class sets no menu handler, so it adds no context menu
 * actions for selected rows.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.common.core.model.Record;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutDetailsRelatedListsWidget extends RfeMarginComposite {

	private PageLayoutDetailsModel model;
	private RfeToolBar tb;
	private DatatableGrid<Record> grid;
	private Connection conn;
	
	public PageLayoutDetailsRelatedListsWidget(Composite parent, Connection conn, PageLayoutDetailsModel model) {
		super(parent);
		this.conn = conn;
		this.model = model;
		
    	createToolBar(this);
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		DatatableOptions<Record> options = new DatatableOptions<>();
    	options.setShowFilter(false);
		options.setTableId(this.getClass().getSimpleName());
    	options.setStatusConsumer(val -> tb.setStatus(val));
    	
		options.setRecordsPlural("Related Lists");
		options.setTitle("Related Lists");
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.addColumn("Object", DatatableColType.text, 150, value -> value.getString("object"));
		options.addColumn("Page Layout", DatatableColType.text, 150, value -> value.getString("pageLayoutName"));
		options.addColumn("Name", DatatableColType.text, 150, value -> value.getString("name"));
		// Fields, Custom Buttons and Standard Buttons (Hidden) each show whatever getString
		// returns for their key, in a plain text column.
		options.addColumn("Fields", DatatableColType.text, 150, value -> value.getString("fields"));
		options.addColumn("Custom Buttons", DatatableColType.text, 150, value -> value.getString("customButtons"));
		options.addColumn("Standard Buttons (Hidden)", DatatableColType.text, 150, value -> value.getString("standardButtons"));
		options.addColumn("Sort Field", DatatableColType.text, 150, value -> value.getString("sortField"));
		options.addColumn("Sort Order", DatatableColType.text, 150, value -> value.getString("sortOrder"));
		
		grid = new DatatableGrid<>(comp, options);
		// Passes the model's stored related list itself to the grid.
		grid.setInput(model.getRelatedLists());
	}
	
    private void createToolBar(Composite comp) {
    	tb = new RfeToolBar(comp);
    	
    	tb.addSearchRows(val -> grid.setSearchRows(val));
    	tb.separator();
    	tb.addStatus();
    }

}
