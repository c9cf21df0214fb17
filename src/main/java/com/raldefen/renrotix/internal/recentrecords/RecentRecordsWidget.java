/*
 * Shows the recent records of a chosen connection in a grid, with a toolbar for connection choice,
 * refresh, row search and status. Changing the connection or pressing refresh loads the records in
 * a background job and hands them to the grid on the UI thread. Open and the grid's open action
 * pass the selected record ids to the full record view.
 */
package com.raldefen.renrotix.internal.recentrecords;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.recentrecords.model.RecentRecord;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class RecentRecordsWidget extends ConnectionColorComposite {
	private RfeToolBar tb;
	private DatatableGrid<RecentRecord> grid;
	private ComboConns conns;

	public RecentRecordsWidget(Composite parent, Connection conn) {
		super(parent, conn);

		// The toolbar is built first because the grid's status consumer writes to it; the
		// toolbar's own callbacks reach the grid only when they run.
		createToolbar();
		createGrid();
		
		conn = this.conns.getConnection();
	}

	private void createGrid() {
		DatatableOptions<RecentRecord> options = new DatatableOptions<RecentRecord>();
		options.setShowFilter(false);
		options.setTableId(getClass().getSimpleName());

		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(v -> open(v));
		options.setStatusConsumer(v -> tb.setStatus(v));
		options.setRecordsPlural("Recent Records");
		options.setTitle("Recent Records");

		options.setCopyOtherMenuManager(this::addCopyOtherMenuItems);

		options.addColumn("Object", DatatableColType.text, 150, v -> v.sobject);
		options.addColumn("Record", DatatableColType.text, 300, v -> v.name);
		options.addColumn("Order", DatatableColType.int_, 100, v -> v.order);

		grid = new DatatableGrid<RecentRecord>(this, options);
	}

	private void open(List<RecentRecord> val) {
		ActionsManager.instance.viewFullRecords(conn, Dtils.mapValues(val, it -> it.id));
	}

	private void refresh() {
		// Nothing is loaded until createGrid has set the grid.
		if (grid == null) return;

		conn = this.conns.getConnection();
		
		if (conn == null) {
			tb.setStatusError("Please select a connection and try again");
			return;
		}

		// The records are fetched inside the connection's job and then set on the grid through
		// syncExec, since SWT widgets are updated on the UI thread.
		conn.runInJob("Refreshing Recent Records", monitor -> {
			tb.setStatus("Refreshing...");

			List<RecentRecord> recent = conn.getRecentRecords();

			Utils.syncExec(() -> grid.setInput(recent));
		});	
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);

		conns = tb.addConnections(conn);

		conns.setConnectionChangeCallback(conn -> handleConnChange(conn));

		tb.buttonRefresh(() -> refresh());

		tb.addSearchRows(val -> grid.setSearchRows(val));

		tb.addStatus();
	}

	private void handleConnChange(Connection conn) {
		// A change to the connection already shown is ignored; if either side is null the refresh
		// runs and reports a missing connection itself.
		if (this.conn != null && conn != null && this.conn.getId().equals(conn.getId())) return;
		
		refresh();
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add("Open", () -> open(grid.getSelections()));
	}

	private void addCopyOtherMenuItems(RfeMenuManager mgr) {
		// Copies the ids of the selected rows, one per line.
		mgr.add("Copy Ids", () -> Utils.copyToClipboard(grid.getSelections().stream().map(it -> it.id).collect(Collectors.joining("\n"))));
	}

}
