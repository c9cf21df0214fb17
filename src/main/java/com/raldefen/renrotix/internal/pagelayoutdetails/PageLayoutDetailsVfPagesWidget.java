/*
 * Shows the model's Visualforce page entries in a grid with object, layout, page name, namespace
 * and description columns, below a toolbar with a row search and a status area. It has no context
 * menu, so the grid is view-only apart from searching. The toolbar is built first, and its search
 * callback reaches the grid only when it fires, by which time the grid exists.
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

public class PageLayoutDetailsVfPagesWidget extends RfeMarginComposite {

	private PageLayoutDetailsModel model;
	private RfeToolBar tb;
	private DatatableGrid<Record> grid;
	private Connection conn;
	
	public PageLayoutDetailsVfPagesWidget(Composite parent, Connection conn, PageLayoutDetailsModel model) {
		super(parent);
		this.conn = conn;
		this.model = model;
		createToolBar(this);
		createGrid(this);
	}
	
	private void createGrid(Composite comp) {
		DatatableOptions<Record> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getSimpleName());
		// Status messages from the grid show up in the toolbar's status area created by
		// createToolBar.
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setRecordsPlural("VF Pages");
		options.setTitle("VF Pages");
		
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		
		// Column keys are the lowercase ones set by createRecord and addVfPage, so namespace and
		// description stay blank for pages that had no ApexPage row.
		options.addColumn("Object", DatatableColType.text, 150, value -> value.getString("object"));
		options.addColumn("Page Layout", DatatableColType.text, 150, value -> value.getString("pageLayoutName"));
		options.addColumn("Name", DatatableColType.text, 150, value -> value.getString("name"));
		options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getString("namespace"));
		options.addColumn("Description", DatatableColType.text, 150, value -> value.getString("description"));
		
		grid = new DatatableGrid<>(comp, options);
		// The grid is filled once, at construction, from the model's page list.
		grid.setInput(model.getVfpages());
	}
	
	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		// Search text typed in the toolbar is handed to the grid, which narrows the rows it shows.
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}
}
