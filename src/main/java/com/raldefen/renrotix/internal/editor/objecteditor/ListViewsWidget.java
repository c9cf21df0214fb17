/*
 * Shows the list views of one Salesforce object in a grid with a toolbar, and builds that UI only
 * when init is first called. Rows come from the connection's list view call inside a Refresher
 * task and are cached in listviews. filter then resets the grid to that cache and applies the
 * toolbar search text. The grid's open handler and the context menu's Execute item both lead to
 * viewListViewResults, which runs the first selected list view's SOQL. The other menu actions
 * fetch, show or copy that SOQL, or open pages in the Salesforce UI.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.ListView;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

public class ListViewsWidget extends RfeMarginComposite implements Initable {

	// Object name to the Salesforce filter type code used by the "New" list view page
	private Map<String, String> listViewCodes = Dtils.mapOf(
			"campaign", "0",
			"account", "a",
			"lead", "l",
			"contact", "c",
			"opportunity", "o",
			"contract", "R",
			"order", "O",
			"case", "t",
			"solution", "f",
			"product2", "Product2");
	
	private String sobjName;
	private Connection conn;
	private RfeToolBar tb;
	private List<ListView> listviews;
	private DatatableGrid<ListView> grid;
	private Refresher refresher = new Refresher();

	public ListViewsWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		this.conn = conn;
		this.sobjName = sobjName;
	}
	
	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		// The toolbar and menu Refresh both pass force=true, while the first load from init passes
		// false.
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.addSearchRows(v -> filter());
		tb.separator();
		tb.addStatus();
	}
	
	private void createGrid(Composite parent) {
		DatatableOptions<ListView> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		// The grid's own filter is hidden because row search comes from the toolbar field through
		// filter().
		options.setShowFilter(false);
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::viewListViewResults);
		options.setConnection(conn);
		options.setRecordsPlural("List Views");
		
		options.addColumn("Label",
				DatatableColType.text, 275, lv -> lv.getLabel(), lv -> UIResources.getImage("icons2/listFiles.png"));
		options.addColumn("Developer Name",
				DatatableColType.text, 275, lv -> lv.getDeveloperName());
		options.addColumn("Id",
				DatatableColType.text, 275, lv -> lv.getId());
		
		grid = new DatatableGrid<>(parent, options);
	}
	
	private void addMenuItems(RfeMenuManager mgr) {
		mgr.add(new Separator());
		boolean showNewCmd = listViewCodes.containsKey(sobjName.toLowerCase());	
		if(showNewCmd) {
			mgr.add(Utils.newAction("New", () -> conn.openSalesforcePath(new StringBuilder("/ui/list/FilterEditPage?ftype=").append(listViewCodes.get(sobjName.toLowerCase())).toString())));
		}
		mgr.add(new Separator());
		
		grid.isSelected();
		
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Refresh", () -> refresh(true)));
		// The Soql commands act on one list view, so they appear only when a row is selected.
		// Execute is added either way and returns at once on an empty selection.
		if(grid.isSelected()) {
			mgr.add(Utils.newAction("Copy Soql", () -> copySoql(grid.getSelection())));
			mgr.add(Utils.newAction("View Soql", () -> viewSoql(grid.getSelection())));
		}
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> viewListViewResults(grid.getSelections())));
		mgr.addMenu("Open Salesforce UI", null, m -> m.add("View Page", () -> openInSfdcUI()));

		// Dependency lookup needs a Pro Plus license and exactly one selected row, because it is
		// keyed by that row's developer name.
		if(LicenseLimits.instance.isProPlus() && grid.isSingleSelection()) {
			mgr.add("View Metadata Dependency", 
					() -> ActionsManager.instance.openMetadataDependency(conn, MetadataType.ListView, grid.getSelection().getDeveloperName()));			
		}
	}

	/**
	 * Serves both as the grid's open handler and as the Execute action, and only the first of
	 * several selected list views is run. The SOQL is fetched once and stored on the ListView, so
	 * later runs on the same object reuse it.
	 */
	protected void viewListViewResults(List<ListView> listViews) {
		if(listViews.isEmpty()) {
			return;
		}
		ListView listView = listViews.get(0);
		try {
			String soql = listView.getSoql();
			if(soql == null) {
				soql = conn.getListViewSoql(sobjName, listView.getId());
				listView.setSoql(soql);
			}
			ExecutionUtils.executeSoql("List view " + listView.getLabel(), conn, soql, new ScriptExecutionOptions(), listView.getId());
		} catch (Exception e) {
			// Any failure while fetching or executing is passed to Utils.handleException, not
			// thrown to the caller.
			Utils.handleException(e);
		}
	}

	private void viewSoql(ListView selectedListview) {
		if(selectedListview == null) {
			return;
		}
		// Unlike execution, this always fetches the SOQL again, inside a progress dialog, and does
		// not use the value cached on the ListView.
		String soql = Utils.callInProgressDialog("Fetching Soql", IProgressMonitor.UNKNOWN, m -> conn.getListViewSoql(sobjName, selectedListview.getId()));
		Utils.showInfo("Soql behind list view '" + selectedListview.getLabel() + "'", soql);
	}
	
	private void copySoql(ListView selectedListview) {
		if(selectedListview == null) {
			return;
		}
		String soql = Utils.callInProgressDialog("Fetching Soql", IProgressMonitor.UNKNOWN, m -> conn.getListViewSoql(sobjName, selectedListview.getId()));
		Utils.copyToClipboard(soql);
	}

	private void openInSfdcUI() {
		// Opens one Salesforce page for each selected list view.
		for(ListView listView : grid.getSelections()) {
			conn.openSalesforceId(listView.getId());
		}
	}

	private void filter() {
		// Resetting the input to the full cached list first means each search starts from all list
		// views, not from the previous result.
		grid.setInput(listviews);
		grid.setSearchRows(tb.getSearchDataQuery());
	}

	private void refresh(boolean force) {
		refresher.runInExecutingWidget(this, "Refreshing List Views...", m -> {
			listviews = conn.getListViews(sobjName, force, m).getListViews();
			// The grid is touched only through Utils.syncExec, since this lambda runs inside the
			// Refresher task.
			Utils.syncExec(() -> filter());
		});
	}

	@Override
	public void init() {
		// The null check on grid makes init idempotent, so later calls neither rebuild the widgets
		// nor reload the data.
		if(grid == null) {
			createToolBar(this);
			// Created after the toolbar because the grid's status consumer writes to tb.
			createGrid(this);
			
			refresh(false);
		}
	}
}
