/*
 * Runs a query through MetadataDbEngine and shows the returned records in a read-only table, with
 * one column for each field in the result. execute removes the previous grid and shows a busy
 * widget while a background task starts the database and runs the query. It then builds either the
 * grid or an error text on the UI thread. The toolbar's refresh runs the last name and query
 * again, and its row and column search boxes filter the grid once it exists.
 */
package com.raldefen.renrotix.ui.view.sqlresult;

import com.raldefen.common.core.model.Field;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.metadatadb.MetadataDbEngine;
import com.raldefen.renrotix.internal.metadatadb.MetadataDbService;
import com.raldefen.renrotix.internal.metadatadb.model.Record;
import com.raldefen.renrotix.internal.metadatadb.model.RecordSet;
import com.raldefen.renrotix.internal.utils.ErrorInfo;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class SqlResultsView extends ViewPart {

	public static final String ID = "com.raldefen.renrotix.ui.view.sqlresult.SqlResultsView"; //$NON-NLS-1$

	/*********************************************************
	 * 
	 * Actions
	 * 
	 *********************************************************/
	private Action actionPinView;

	/*********************************************************
	 * 
	 * UI elements
	 * 
	 *********************************************************/
	private Composite compGrid;

	/**
	 * Null while no query result is shown. The search handlers skip while it is null.
	 */
	private DatatableGrid<Record> grid;

	// Editor id
	private String editorId = Utils.randomUuid();

	// Common internal fields
	private boolean pinned;

	/**
	 * Stored by execute so that refresh can run the same query again. Both are null until the
	 * first execute.
	 */
	private String query;
	private RfeToolBar tb;
	private String name;

	public SqlResultsView() {

	}

	@Override
	public void createPartControl(Composite parent) {
		Composite container = new RfeMarginComposite(parent, SWT.NONE);
		createToolbar(container);
		this.compGrid = new RfeFillingComposite(container);
		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void createToolbar(Composite container) {
		tb = new RfeToolBar(container);
		tb.buttonRefresh(this::refresh);
		tb.separator();
		tb.addSearchRows(val -> searchData(val));
		tb.addSearchCols(val -> searchFields(val));
		tb.separator();
		tb.addStatus();
	}

	private void searchFields(String val) {
		if (grid != null) {
			grid.setSearchCols(val);
		}
	}

	private void searchData(String val) {
		if (grid != null) {
			grid.setSearchRows(val);
		}
	}

	private void refresh() {
		execute(name, query);
	}

	private void createActions() {
		actionPinView = Utils.newAction("Pin View", "pin_view.gif", () -> pinned = !pinned);
		actionPinView.setChecked(pinned);
	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(actionPinView);
	}

	/**
	 * Initialize the menu.
	 */
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
	}

	public boolean isPinned() {
		return pinned;
	}

	public String getEditorId() {
		return this.editorId;
	}

	/**
	 * Whether the view can be reused depends only on the pin flag. The editor id argument is not
	 * used.
	 */
	public boolean isReusable(String editorId) {
		try {
			return !pinned;
		} catch (Exception e) {
			return false;
		}
	}

	public void execute(String name, String query) {
		this.name = name;
		this.query = query;
		this.setPartName(name);
		// Old results or error text are disposed, and grid is cleared, so the search boxes do
		// nothing while the query runs.
		Utils.disposeChildren(compGrid);
		grid = null;
		compGrid.layout();
		tb.setStatus("Executing...");
		// The task gets a progress monitor, which is passed on to both database calls. Any
		// exception is turned into an ErrorText shown in the same area where the grid would
		// appear.
		Utils.runInExecutingWidget(compGrid, "Executing Sql...", monitor -> {
			try {
				MetadataDbService.instance.initDb(false, monitor);
				RecordSet set = MetadataDbEngine.instance.query(query, monitor);
				// Widgets have to be created on the UI thread, so the grid is built through
				// syncExec and not in the background task.
				Utils.syncExec(() -> createGrid(set));
			} catch (Exception e) {
				ErrorInfo info = Utils.processException(null, e);
				Utils.syncExec(() -> new ErrorText(compGrid, info.getMessage()));
			}
		});
	}

	private void createGrid(RecordSet set) {
		DatatableOptions<Record> options = new DatatableOptions<Record>();
		// The table id is the class name, so every instance of this view uses the same id.
		options.setTableId(this.getClass().getCanonicalName());
		options.setEditable(false);
		options.setStatusConsumer(sts -> tb.setStatus(sts));

		for (Field field : set.getFields()) {
			// For example, a field with label "Account Name" and name "Name" gives a text column
			// 150 wide, headed "Account Name", whose cells show each record's "Name" value.
			options.addColumn(field.getLabel(), DatatableColType.text, 150, e -> e.get(field.getName()));
		}

		grid = new DatatableGrid<Record>(this.compGrid, options);
		grid.setInput(set.getRecords());
	}
}
