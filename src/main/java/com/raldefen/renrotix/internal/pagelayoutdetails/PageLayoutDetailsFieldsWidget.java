/*
 * Lists the fields placed on page layouts in a grid below a toolbar with a row search box and a
 * status area. The toolbar is built before the grid, and the two are linked only through lambdas
 * that read the tb and grid fields when invoked, so each field only needs to be set before its
 * lambda first runs. Rows come from the model's field list, and the context menu works on the
 * selected rows.
 */
package com.raldefen.renrotix.internal.pagelayoutdetails;

import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutDetailsFieldsWidget extends RfeMarginComposite {

	private PageLayoutDetailsModel model;
	private RfeToolBar tb;
	private DatatableGrid<Record> grid;
	private Connection conn;
	
	public PageLayoutDetailsFieldsWidget(Composite parent, Connection conn, PageLayoutDetailsModel model) {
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
    	options.setMenuHandler(this::addMenuItems);
    	options.setStatusConsumer(val -> tb.setStatus(val));
		
		options.setRecordsPlural("Fields");
		options.setTitle("Fields");
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		// Keys here are lowercase, such as object and pageLayoutName, and have to match the keys
		// the field records were built with.
		options.addColumn("Object", DatatableColType.text, 150, value -> value.getString("object"));
		options.addColumn("Page Layout Name", DatatableColType.text, 150, value -> value.getString("pageLayoutName"));
		options.addColumn("Section", DatatableColType.text, 150, value -> value.getString("section"));
		options.addColumn("Mode", DatatableColType.text, 100, value -> value.getString("mode"));
		options.addColumn("Name", DatatableColType.text, 150, value -> value.getString("name"));
		options.addColumn("Label", DatatableColType.text, 150, value -> value.getString("label"));
		options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getString("namespace"));
		options.addColumn("Type", DatatableColType.text, 100, value -> value.getString("type"));
		options.addColumn("Type Extended", DatatableColType.text, 100, value -> value.getString("typeExtended"));
		// Required and Custom are shown as boolean columns, yet their values are read with
		// getString, so the grid receives the text form of each value.
		options.addColumn("Required", DatatableColType.boolean_, 100, value -> value.getString("required"));
		options.addColumn("Custom", DatatableColType.boolean_, 100, value -> value.getString("custom"));
		
		grid = new DatatableGrid<>(comp, options);
		grid.setInput(model.getFields());
	}
	
    private void createToolBar(Composite comp) {
    	tb = new RfeToolBar(comp);
    	
    	tb.addSearchRows(val -> grid.setSearchRows(val));
    	tb.separator();
    	tb.addStatus();
    }

    private void addMenuItems(RfeMenuManager mgr) {
    	// Without a selection, the method returns before adding any menu.
    	if (!grid.isSelected())
    		return;
    	
    	mgr.addMenu("Open Salesforce UI", cmgr -> {
    		// Rows whose Id is blank are skipped, so only fields that carry a record Id are
    		// opened. For example, selecting three rows where one has no Id opens two.
    		cmgr.add("View Field", () -> grid.getSelections().stream()
    			.filter(r -> Dtils.isNotBlank(r.getId()))
    			.forEach(r -> conn.openSalesforceId(r.getId())));
    		// The edit layout item is built from the whole selection, including rows that View
    		// Field skips.
    		PageLayoutDetailsUtils.addEditLayoutMenuItem(conn, cmgr, grid.getSelections());
    	});

    }

}
