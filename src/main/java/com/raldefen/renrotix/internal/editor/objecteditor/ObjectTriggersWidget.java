/*
 * Lists the Apex triggers defined on one sobject, with their event flags and audit data. Building
 * is lazy: the constructor only stores the connection and object name. init builds the toolbar and
 * grid once and loads the triggers in the background, and only Professional+ licenses get this
 * far. Refresh and typed search both end in filter, which resets the grid to the full loaded list
 * and applies the toolbar query again. The menu and open handler act on the grid's selection,
 * opening trigger files, Salesforce pages or the dependency view.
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
import com.raldefen.renrotix.internal.connection.model.query.ApexTriggerRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ObjectTriggersWidget extends RfeMarginComposite implements Initable {
	private String sobjName;
	private Connection conn;
	private RfeToolBar tb;
	/**
	 * The unfiltered list from the last load; filter always starts from it rather than from the
	 * grid's contents.
	 */
	private List<ApexTriggerRecord> triggers;
	private DatatableGrid<ApexTriggerRecord> grid;
	private Refresher refresher = new Refresher();

	public ObjectTriggersWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);

		this.conn = conn;
		this.sobjName = sobjName;
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		// The refresh button forces a reload, while init's first load passes false.
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();

		// The typed value is ignored; filter reads the query back from the toolbar itself.
		tb.addSearchRows(val -> filter());

		tb.separator();
		tb.addStatus();
	}

	private void createGrid(Composite parent) {
		DatatableOptions<ApexTriggerRecord> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setShowFilter(false);
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openItems);
		options.setConnection(conn);
		options.setRecordsPlural("Triggers");

		// The name column also carries a fixed trigger icon.
		options.addColumn("Name", DatatableColType.text, 300, value -> value.getName(), value -> UIResources.getImage("icons2/startMemoryProfile.png"));
		options.addColumn("Namespace", DatatableColType.text, 75, value -> value.getNamespace());
		options.addColumn("Status", DatatableColType.text, 100, value -> value.getStatus());
		options.addColumn("Valid", DatatableColType.text, 50, value -> value.isValid());
		options.addColumn("Api Version", DatatableColType.text, 50, value -> value.getApiVersion());
		// The seven event flags are boolean columns, one per trigger context.
		options.addColumn("Before Insert", DatatableColType.boolean_, 100, value -> value.isBeforeInsert());
		options.addColumn("After Insert", DatatableColType.boolean_, 100, value -> value.isAfterInsert());
		options.addColumn("Before Update", DatatableColType.boolean_, 100, value -> value.isBeforeUpdate());
		options.addColumn("After Update", DatatableColType.boolean_, 100, value -> value.isAfterUpdate());
		options.addColumn("Before Delete", DatatableColType.boolean_, 100, value -> value.isBeforeDelete());
		options.addColumn("After Delete", DatatableColType.boolean_, 100, value -> value.isAfterDelete());
		options.addColumn("After Undelete", DatatableColType.boolean_, 100, value -> value.isAfterUndelete());
		options.addColumn("Created By", DatatableColType.text, 150, value -> value.getCreatedByName());
		options.addColumn("Created Date", DatatableColType.datetime, 150, value -> value.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 150, value -> value.getModifiedByName());
		options.addColumn("Modified Date", DatatableColType.datetime, 150, value -> value.getModifiedDate());

		grid = new DatatableGrid<>(parent, options);
	}

	private void openItems(List<ApexTriggerRecord> items) {
		// Every selected trigger becomes a metadata path, such as
		// "triggers/AccountTrigger.trigger" for AccountTrigger, and all paths are opened in one
		// call.
		ActionsManager.instance.openMetadataFiles(conn, items.stream().map(item -> "triggers/" + item.getName() + ".trigger").collect(Collectors.toList()));
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.addMenu("Open Salesforce UI", null, openMenu -> {
			openMenu.add("View Page", () -> openTriggersInSfdcUI());
		});

		// The dependency item needs exactly one selected row, because it reads
		// grid.getSelection(), and it appears only in Pro+ editions.
		if (LicenseLimits.instance.isProPlus() && grid.isSingleSelection()) {
			mgr.add("View Metadata Dependency", () -> ActionsManager.instance.openMetadataDependency(conn, MetadataType.ApexTrigger, grid.getSelection().getName()));
		}

	}

	private void openTriggersInSfdcUI() {
		// Each selected trigger opens its own page by record id.
		for (ApexTriggerRecord tri : grid.getSelections()) {
			conn.openSalesforceId(tri.getId());
		}

	}

	private void filter() {
		// Setting the full input first means a shorter or cleared query widens the results again.
		grid.setInput(triggers);
		grid.setSearchRows(tb.getSearchDataQuery());
	}

	private void refresh(boolean force) {
		refresher.runInExecutingWidget(this, "Refreshing Triggers...", monitor -> {
			// triggers is assigned in the background job before syncExec runs filter on the UI
			// thread, so filter sees the new list.
			triggers = conn.getKnownQueryHandler().getApexTriggers(sobjName, force, monitor);
			Utils.syncExec(this::filter);
		});
	}

	@Override
	public void init() {
		// The null grid check makes init a no-op once the widget has been built.
		if (grid == null) {
			if (!LicenseLimits.instance.isProPlus()) {
				new ErrorText(this, "Triggers Widget is available in Profressional+ editions");
				return;
			}

			// The grid must exist before refresh, because filter writes into it once loading
			// finishes.
			createToolBar(this);
			createGrid(this);

			refresh(false);
		}

	}

}
