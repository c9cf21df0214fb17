/*
 * Shows the custom buttons found on page layouts in a grid below a toolbar with a row search box
 * and a status area. The constructor builds the toolbar first and the grid second. Each one
 * reaches the other only through lambdas that read the tb and grid fields when they run, so each
 * field only has to be set before its lambda first fires. The rows come from the model's custom
 * button list, and the context menu acts on the grid's current selection.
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

public class PageLayoutDetailsCustomButtonsWidget extends RfeMarginComposite {

	private PageLayoutDetailsModel model;
	private RfeToolBar tb;
	private DatatableGrid<Record> grid;
	private Connection conn;
	
	public PageLayoutDetailsCustomButtonsWidget(Composite parent, Connection conn, PageLayoutDetailsModel model) {
		super(parent);
		this.conn = conn;
		this.model = model;
		
    	createToolBar(this);
		createGrid(this);
	}

	private void createGrid(Composite comp) {
		DatatableOptions<Record> options = new DatatableOptions<>();
    	options.setShowFilter(false);
		// Keys the table on the simple class name, so each page layout details widget class gets
		// its own id.
		options.setTableId(this.getClass().getSimpleName());
    	options.setMenuHandler(this::addMenuItems);
    	options.setStatusConsumer(val -> tb.setStatus(val));
		options.setRecordsPlural("Custom Buttons");
		options.setTitle("Page Layout Details - Custom Buttons");
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		// Each column reads one key from the record. These keys are capitalised, such as Object
		// and MasterLabel, unlike the lowercase keys read by the fields and related lists widgets,
		// so they have to match how the custom button records were filled.
		options.addColumn("Object", DatatableColType.text, 150, v -> v.getString("Object"));
		options.addColumn("Page Layout", DatatableColType.text, 150, v -> v.getString("pageLayoutName"));
		options.addColumn("Name", DatatableColType.text, 150, v -> v.getString("Name"));
		options.addColumn("Label", DatatableColType.text, 150, v -> v.getString("MasterLabel"));
		options.addColumn("Namespace", DatatableColType.text, 150, v -> v.getString("NamespacePrefix"));
		options.addColumn("Description", DatatableColType.text, 150, v -> v.getString("Description"));
		options.addColumn("Link Type", DatatableColType.text, 150, v -> v.getString("LinkType"));
		options.addColumn("Display Type", DatatableColType.text, 150, v-> v.getString("DisplayType"));
		options.addColumn("Behavior", DatatableColType.text, 150, v -> v.getString("Behavior"));
		options.addColumn("Content", DatatableColType.text, 150, v -> v.getString("Url"));
		
		grid = new DatatableGrid<>(comp, options);
		// Passes the grid the model's stored list itself, since the getter returns the field and
		// not a copy.
		grid.setInput(model.getCustomButtons());
	}
	
    private void createToolBar(Composite comp) {
    	tb = new RfeToolBar(comp);
    	
    	tb.addSearchRows(val -> grid.setSearchRows(val));
    	tb.separator();
    	tb.addStatus();
    }

    private void addMenuItems(RfeMenuManager mgr) {
    	// With nothing selected, the menu gets no items at all.
    	if (!grid.isSelected())
    		return;
    	
    	mgr.addMenu("Open Salesforce UI", cmgr -> {
    		// Opens each selected button by its record Id through the model's connection, with one
    		// call per selected row.
    		cmgr.add("View Button", () -> grid.getSelections().forEach(r -> model.getConn().openSalesforceId(r.getId())));
    		PageLayoutDetailsUtils.addEditLayoutMenuItem(conn, cmgr, grid.getSelections());
    	});
    }
	
}
