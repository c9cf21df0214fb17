/*
 * Shows aggregate Apex code coverage for the selected connection in a sortable grid. The
 * constructor builds the toolbar, then the grid, then calls refresh. refresh clears the grid, runs
 * the query in a background job, and hands the rows back to the UI thread. The refresh button and
 * a change of connection both run refresh again.
 */
package com.raldefen.renrotix.internal.codecoveragesummary;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CodeCoverageSummaryWidget extends RfeMarginComposite{

	private RfeToolBar tb;
	private Connection conn;
	private ComboConns conns;
	private DatatableGrid<CodeCoverageItem> grid;
	/**
	 * Rows currently in the grid; refresh replaces the list rather than changing it.
	 */
	private List<CodeCoverageItem> items;
	/**
	 * Receives the editor title text; may be null.
	 */
	private Consumer<String> titleConsumer;

	public CodeCoverageSummaryWidget(Composite parent, Connection conn, Consumer<String> titleConsumer) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.titleConsumer = titleConsumer;
		
		createToolbar();
		createGrid();
		
		refresh();
	}

	private void createGrid() {
		DatatableOptions<CodeCoverageItem> options = new DatatableOptions<CodeCoverageItem>();
		options.setShowFilter(false);
		options.setTableId(getClass().getSimpleName());
		options.setMenuHandler(this::addMenuItems);
		// Refers to tb, so createToolbar must run before createGrid.
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setRecordsPlural("Classes/Triggers");
		options.setTitle("Coverage Summary");
		
		options.addColumn("Name", DatatableColType.text, 500, v -> v.name);
		options.addColumn("Type", DatatableColType.text, 150, v -> v.type);
		options.addColumn("Coverage", DatatableColType.percent, 150, v -> v.percentage);
		// Shows covered over total, e.g. "30/40" for 30 covered and 10 uncovered.
		options.addColumn("Lines", DatatableColType.text, 150, v -> v.linesCovered + "/" + (v.linesCovered + v.linesNotCovered));
		
		grid = new DatatableGrid<CodeCoverageItem>(this, options);
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(()-> refresh());
		
		conns = tb.addConnections(conn);
		conns.setConnectionChangeCallback(conn-> refresh());
		
		// grid is read only when the callback fires, after createGrid has set it.
		tb.addSearchRows((val) -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}

	private void addMenuItems(RfeMenuManager mgr) {
		if (grid.getSelections().isEmpty())
			return;
	}
	
	public void refresh() {
		// Reads the connection chosen in the toolbar combo, so refresh needs createToolbar to have
		// run.
		conn = conns.getConnection();
		if (conn == null) {
			tb.setStatusError("Please select a connection");
			return;
		}
		
		if (titleConsumer != null) titleConsumer.accept("Code Coverage Summary " + (conn == null ? "" : " - " + conn.getName()));
		
		tb.setStatus("Refreshing...");
		// Clears the grid at once so rows from an earlier connection are not shown while the query
		// runs.
		items = new ArrayList<>();
		setInput();

		conn.runInJob("Getting coverage data...", monitor -> {
			try {
				String soql = "SELECT ApexClassOrTriggerId, ApexClassOrTrigger.Name, NumLinesCovered, NumLinesUncovered, CoverageLastModifiedDate  FROM ApexCodeCoverageAggregate";
				// Fetches every row of the aggregate coverage object, one per class or trigger.
				SoqlQueryState results = conn.executeSoqlAllRows(soql, monitor);
				items = results.getRecords().stream().map(rec-> createItem(rec)).collect(Collectors.toList());
				items.sort(TypeUtils.compare(v-> v.name));
				// The grid is changed only on the UI thread.
				Utils.syncExec(() -> setInput());
			} catch (Exception e) {
				// A failed query leaves the grid empty and puts the error message in the toolbar
				// status.
				Utils.syncExec(()-> tb.setStatusError("Error: " + e.getMessage()));
			}
		});
	}

	private void setInput() {
		grid.setInput(items);
	}

	private CodeCoverageItem createItem(SfdcRecord rec) {
		CodeCoverageItem item = new CodeCoverageItem();
		item.id = rec.getString("ApexClassOrTriggerId");
		item.name = rec.getString("ApexClassOrTrigger.Name");
		item.linesCovered = rec.getIntegerOrZero("NumLinesCovered");
		item.linesNotCovered = rec.getIntegerOrZero("NumLinesUncovered");
		item.lastRefreshed = rec.getDatetime("CoverageLastModifiedDate");
		// An Id starting with "01q" is labeled a trigger; any other Id is labeled a class.
		item.type = item.id.startsWith("01q") ? "Apex Trigger" : "Apex Class";
		// With 30 covered and 10 uncovered, the percentage is 75.0. With no lines at all, the
		// division is skipped and the percentage stays 0.0.
		if (item.linesCovered + item.linesNotCovered > 0)
			item.percentage = 100.0d * item.linesCovered / (item.linesCovered + item.linesNotCovered);
		
		return item;
	}
	
}
