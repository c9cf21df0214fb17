/*
 * Shows the workflow rules of one Salesforce object in a searchable grid, once the license check
 * passes. init builds the toolbar and then the grid, because the grid's status messages go to the
 * toolbar. It then starts a first load. refresh fetches the rules through the connection's query
 * handler into the rules field, and filter pushes that list into the grid with the toolbar's
 * current search applied. The context menu and open handler act on the grid's current selection.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.WorkflowRuleRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ObjectWorkflowRulesWidget extends RfeMarginComposite implements Initable {
	private String sobjName;

	private Connection conn;

	private RfeToolBar tb;
	/**
	 * Full list from the latest load. filter resets the grid to this list before searching, so
	 * clearing a search brings every row back.
	 */
	private List<WorkflowRuleRecord> rules;

	private DatatableGrid<WorkflowRuleRecord> grid;

	private Refresher refresher = new Refresher();

	public ObjectWorkflowRulesWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		this.conn = conn;
		this.sobjName = sobjName;
	}

	/**
	 * The Refresh button passes force=true, while the first load from init passes false. The flag
	 * goes unchanged to getWorkflowRules.
	 */
	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		// The typed value is ignored; filter reads the query again from tb.getSearchDataQuery().
		tb.addSearchRows(val -> filter());
		tb.separator();
		tb.addStatus();
	}

	private void createGrid(Composite parent) {
		DatatableOptions<WorkflowRuleRecord> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(false);
		// Calls tb directly, so createToolBar must run before createGrid, as init does.
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openItems);
		options.setConnection(conn);
		options.setRecordsPlural("Workflow Rules");
		options.addColumn("Name", DatatableColType.text, 300, value -> value.getName(), value -> UIResources.getImage("icons2/interTypes.png;icons2/interTypes_dark.png"));
		options.addColumn("Active", DatatableColType.boolean_, 100, value -> value.isActive());
		options.addColumn("Namespace", DatatableColType.text, 75, value -> value.getNamespace());
		options.addColumn("Created By", DatatableColType.text, 150, value -> value.getCreatedByName());
		options.addColumn("Created Date", DatatableColType.datetime, 150, value -> value.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 150, value -> value.getModifiedByName());
		options.addColumn("Modified Date", DatatableColType.datetime, 150, value -> value.getModifiedDate());
		grid = new DatatableGrid<>(parent, options);
	}

	/**
	 * Each item becomes a metadata path named after its table enum or id, for example
	 * workflows/Account.workflow. Two selected rules on the same object therefore give the same
	 * path twice.
	 */
	private void openItems(List<WorkflowRuleRecord> items) {
		ActionsManager.instance.openMetadataFiles(conn,
				items.stream().map(item -> new StringBuilder("workflows/").append(item.getTableEnumOrId()).append(".workflow").toString()) //
						.collect(Collectors.toList()));
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.addMenu("Open Salesforce UI", null, openMenu -> //
			openMenu.add("View Page", () -> openTriggersInSfdcUI()) //
		);

		// The dependency entry needs a Professional+ license and exactly one selected row, because
		// it uses the name from grid.getSelection().
		if (LicenseLimits.instance.isProPlus() && grid.isSingleSelection())
			mgr.add("View Metadata Dependency", () -> //
			ActionsManager.instance.openMetadataDependency(conn, MetadataType.Workflow, grid.getSelection().getName()) //
			);
	}

	/**
	 * Opens one Salesforce page per selected rule, using each record's Id.
	 */
	private void openTriggersInSfdcUI() {
		for (WorkflowRuleRecord tri : grid.getSelections()) {
			conn.openSalesforceId(tri.getId());
		}
	}

	private void filter() {
		grid.setInput(rules);
		grid.setSearchRows(tb.getSearchDataQuery());
	}

	private void refresh(boolean force) {
		// The loaded list is stored first, and the grid is then updated through Utils.syncExec
		// rather than directly from the loading lambda.
		refresher.runInExecutingWidget(this, "Refreshing Workflow Rules...", monitor -> {
			rules = conn.getKnownQueryHandler().getWorkflowRules(sobjName, force, monitor);
			Utils.syncExec(() -> filter());
		});
	}

	@Override
	public void init() {
		// The null grid makes repeat init calls do nothing. Without a Professional+ license only
		// an ErrorText is added and grid stays null, so a later init call runs the license check
		// again.
		if (this.grid == null) {
			if (!LicenseLimits.instance.isProPlus()) {
				new ErrorText(this, "Workflow Rules Widget is available in Profressional+ editions");
				return;
			}

			createToolBar(this);
			createGrid(this);
			refresh(false);
		}
	}

}
