/*
 * Shows the model's hidden standard buttons in a grid below a toolbar that holds a row search and
 * a status area. Right-clicking a selection offers to open the selected rows in the Salesforce UI
 * through the model's connection. The toolbar and grid refer to each other only through lambdas
 * that read the fields when they run, so the construction order works even though grid is still
 * null while the toolbar is built.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.common.core.model.Record;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutDetailsStandardButtonsWidget extends RfeMarginComposite {

	private PageLayoutDetailsModel model;
	private RfeToolBar tb;
	private DatatableGrid<Record> grid;
	private Connection conn;
	
	public PageLayoutDetailsStandardButtonsWidget(Composite parent, Connection conn, PageLayoutDetailsModel model) {
		super(parent);
		this.conn = conn;
		this.model = model;
		// The toolbar's search callback reads grid only when invoked, so building the toolbar
		// before the grid is fine.
		createToolBar(this);
		createGrid(this);
	}
	
	private void createGrid(Composite comp) {
		DatatableOptions<Record> options = new DatatableOptions<>();
		options.setShowFilter(false);
		// The simple class name gives this table an id that differs from the other page layout
		// grids.
		options.setTableId(getClass().getSimpleName());
		options.setMenuHandler(this::addMenuItems);
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setRecordsPlural("Standard Buttons (Hidden)");
		options.setTitle("Standard Buttons (Hidden)");
		
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		
		options.addColumn("Object", DatatableColType.text, 150, v -> v.getString("Object"));
		options.addColumn("Page Layout", DatatableColType.text, 150, v -> v.getString("pageLayoutName"));
		options.addColumn("Name", DatatableColType.text, 150, v -> v.getString("Name"));
		
		
		grid = new DatatableGrid<>(comp, options);
		// The grid is filled once, here, from the model's standard button list.
		grid.setInput(model.getStandardButtons());
	}
	
	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}
	
	private void addMenuItems(RfeMenuManager mgr) {
		// With no selection no menu entries are added at all.
		if(!grid.isSelected()) return;
		mgr.addMenu("Open Salesforce UI", cmgr -> {
			cmgr.add("View", () -> {
				// Every selected row opens on its own, through the connection held by the model.
				grid.getSelections().forEach(r -> model.getConn().openSalesforceId(r.getId()));
			});
		});
	}
	
}
