/*
 * Lists the page layouts of one Salesforce object in a searchable grid, behind a Professional+
 * license check. init creates the toolbar, then the grid, which sends its status text to that
 * toolbar, and then starts the first load. refresh stores the layouts from the query handler in
 * pageLayouts, and filter resets the grid to that list and applies the toolbar search. Opening a
 * row turns the object and layout name into a metadata path, and the menu can also open the layout
 * editor in Salesforce.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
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
import com.raldefen.renrotix.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutsWidget extends RfeMarginComposite implements Initable {
	private String sobjName;

	private Connection conn;

	private RfeToolBar tb;
	/**
	 * Full result of the latest load. The toolbar search always filters from this list.
	 */
	private List<PageLayoutRecord> pageLayouts;

	private DatatableGrid<PageLayoutRecord> grid;

	private Refresher refresher = new Refresher();

	public PageLayoutsWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		this.conn = conn;
		this.sobjName = sobjName;
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		// The button forces a fresh query, while init's first load passes false.
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.addSearchRows(val -> filter());
		tb.separator();
		tb.addStatus();
	}

	private void createGrid(Composite parent) {
		DatatableOptions<PageLayoutRecord> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(false);
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openItems);
		options.setConnection(conn);
		options.setRecordsPlural("Page Layouts");

		options.addColumn("Name", DatatableColType.text, 300, value -> value.getName(), value -> UIResources.getImage("icons2/project.png"));
		options.addColumn("Namespace", DatatableColType.text, 75, value -> value.getNamespace());
		options.addColumn("LayoutType", DatatableColType.text, 75, value -> value.getLayoutType());
		options.addColumn("Show Button", DatatableColType.boolean_, 75, value -> value.isShowSubmitAndAttachButton());
		options.addColumn("Created By", DatatableColType.text, 150, value -> value.getCreatedByName());
		options.addColumn("Created Date", DatatableColType.datetime, 150, value -> value.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 150, value -> value.getModifiedByName());
		options.addColumn("Modified Date", DatatableColType.datetime, 150, value -> value.getModifiedDate());
		grid = new DatatableGrid<>(parent, options);
	}

	/**
	 * The path is built as layouts/, the object, a dash, the URL-encoded layout name with '+'
	 * turned back into spaces, then .layout. When the encoder renders spaces as '+', layout
	 * Account Layout on Account gives layouts/Account-Account Layout.layout, while other encoded
	 * characters keep their escapes.
	 */
	private void openItems(List<PageLayoutRecord> items) {
		ActionsManager.instance.openMetadataFiles(conn,
				items.stream() //
						.map(item -> new StringBuilder("layouts/").append(sobjName).append("-") //
								.append(Dtils.urlEncode(item.getName()).replace("+", " ")) //
								.append(".layout").toString())
						.collect(Collectors.toList()));
	}

	private void addMenuItems(RfeMenuManager mgr) {
		// With nothing selected, no entries are added at all.
		if (!grid.isSelected())
			return;

		mgr.add("Open", () -> openItems(grid.getSelections()));

		mgr.addMenu("Open Salesforce UI", null, openMenu -> openMenu.add("Edit Page", () -> openSfdcEditPage())

		);

		// Dependency lookup needs Professional+ and exactly one row, since it reads
		// grid.getSelection().getName().
		if (LicenseLimits.instance.isProPlus() && grid.isSingleSelection())
			mgr.add("View Metadata Dependency", () -> //
			ActionsManager.instance.openMetadataDependency(conn, MetadataType.Layout, grid.getSelection().getName())//
			);
	}

	/**
	 * For each selected layout, opens the layout editor path built from the object name and the
	 * layout's Id, for example /layouteditor/layoutEditor.apexp?type=Account&lid= followed by the
	 * Id.
	 */
	private void openSfdcEditPage() {
		for (PageLayoutRecord item : grid.getSelections()) {
			conn.openSalesforceId(new StringBuilder("/layouteditor/layoutEditor.apexp?type=") //
					.append(sobjName).append("&lid=").append(item.getId()).toString());
		}
	}

	private void filter() {
		grid.setInput(pageLayouts);
		grid.setSearchRows(tb.getSearchDataQuery());
	}

	private void refresh(boolean force) {
		// The grid is updated through Utils.syncExec after the list is stored, not directly from
		// the loading lambda.
		refresher.runInExecutingWidget(this, "Refreshing Page Layouts...", monitor -> {
			pageLayouts = conn.getKnownQueryHandler().getPageLayouts(sobjName, force, monitor);
			Utils.syncExec(() -> filter());
		});
	}

	@Override
	public void init() {
		// Repeat calls do nothing once the grid exists. On a failed license check grid stays null,
		// so the check runs again on the next init call.
		if (this.grid == null) {
			if (!LicenseLimits.instance.isProPlus()) {
				new ErrorText(this, "Page Layouts Widget is available in Profressional+ editions");
				return;
			}

			createToolBar(this);
			createGrid(this);
			refresh(false);
		}
	}

}
