/*
 * Shows the stale resources report for one connection as a toolbar, a hint text and a table.
 * Outside the enterprise edition, the constructor shows only an error text and returns before
 * building the toolbar or the table, so tb and datatable stay null in that case. The Refresh
 * button runs work through the Refresher, which clears the shared entries list and then calls
 * filter through Utils.syncExec. filter pushes that list into the table and applies the toolbar's
 * current search query. Typing in the search box reruns filter.
 */
package com.raldefen.renrotix.internal.reports.staleresources;

import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.reports.staleresources.model.StaleResource;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class StaleResourcesReport extends ConnectionColorComposite {
	private Connection conn;
	private RfeToolBar tb;
	private Datatable<StaleResource> datatable;
	/**
	 * Shared by the refresh task, which clears it, and by filter, which hands it to the table each
	 * time it runs.
	 */
	private List<StaleResource> entries = new ArrayList<>();
	private Refresher refresher = new Refresher();

	public StaleResourcesReport(Composite parent, Connection conn) {
		super(parent, conn);
		this.conn = conn;
		if (!LicenseLimits.instance.isEnterprise()) {
			new ErrorText(this, "Stale Resources Report is available in Enterprise Edition");
			return;
		}

		// The toolbar has to exist before the table, because the table's status consumer writes
		// its status through tb.
		createToolBar(this);
		new DisplayText(this,
				"Click on Refresh to retrieve the details. If you want to limit the report to specific types, please click on Select Types");
		createDatatable(this);
	}

	private void createDatatable(Composite parent) {
		DatatableOptions<StaleResource> options = new DatatableOptions<>();
		options.setShowFilter(false);
		// The table id is the class name, so every instance of this report uses the same id.
		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(s -> tb.setStatus(s));
		options.addColumn("Folder", DatatableColType.text, 200, (value) -> value.getFolder());
		options.addColumn("Label", DatatableColType.text, 200, (value) -> value.getLabel());
		options.addColumn("Name", DatatableColType.text, 100, (value) -> value.getName());
		options.addColumn("Namespace", DatatableColType.text, 100, (value) -> value.getNamespace());
		options.addColumn("Last Used Date", DatatableColType.datetime, 75, (value) -> value.getLastUsedDate());
		options.addColumn("Id", DatatableColType.text, 75, (value) -> value.getId());
		options.addColumn("Created By", DatatableColType.text, 75, (value) -> value.getCreatedBy());
		options.addColumn("Created Date", DatatableColType.datetime, 75, (value) -> value.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 75, (value) -> value.getModifiedBy());
		options.addColumn("Modified Date", DatatableColType.datetime, 75, (value) -> value.getModifiedDate());
		datatable = new Datatable<>(parent, options);
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.addSearchRows(val -> filter());
		tb.separator();
		tb.addStatus();
	}

	private void filter() {
		// The input is reset to the full entries list before the search is applied, so the query
		// always runs against the current list.
		datatable.setInput(entries);
		datatable.setSearchRows(tb.getSearchDataQuery());
	}

	private void selectTypes() {
	}
	
	private void refresh(boolean force) {
		refresher.runInExecutingWidget(this, "Refreshing Stale Resources List...", (monitor) -> {
			entries.clear();
			// The refresh lambda receives a progress monitor and does not touch the table itself;
			// the table update is handed to Utils.syncExec.
			Utils.syncExec(() -> filter());
		});
	}
}
