/*
 * Shows the parent relationships of one sobject on one connection in a grid, with toolbar toggles
 * that hide standard, custom or system fields. init builds the toolbar, then the grid, then starts
 * a load, and does this only once because it first checks whether the grid exists. Each load runs
 * through the Refresher, asks the connection for the sobject's parent fields, caches them, and
 * then filters the cache into the grid on the UI thread. A matching Sobject_Refreshed event
 * reloads without forcing, while the filter toggles only re-filter the cache and never fetch
 * again.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ParentFieldsWidget extends RfeFillingComposite implements Initable {
	private static final String Pref_SystemFields = "parentFields.systemFields";
	private static final String Pref_StandardFields = "parentFields.standardFields";
	private static final String Pref_CustomFields = "parentFields.customFields";

	private String sobjName;
	private Connection conn;

	private RfeToolBar tb;
	private List<ParentField> parentFields;

	private DatatableGrid<ParentField> grid;
	private Refresher refresher = new Refresher();

	/**
	 * The filter flags start from persisted preferences. Standard and custom fields default to
	 * shown, while the system flag takes the preference helper's own default.
	 */
	private Boolean showSystemFields = Preferences.getBoolean(Pref_SystemFields);
	private Boolean showStandardFields = Preferences.getBoolean(Pref_StandardFields, true);
	private Boolean showCustomFields = Preferences.getBoolean(Pref_CustomFields, true);

	public ParentFieldsWidget(Composite parent, Connection conn, final String sobjName) {
		super(parent);

		this.conn = conn;
		this.sobjName = sobjName;

		subs.subscribe(Events.Sobject_Refreshed, e -> handleSobjectRefreshed((SobjectDetails) e.getData()));
	}

	private void handleSobjectRefreshed(SobjectDetails sobjDetails) {
		Utils.syncExec(() -> {
			// Skips events for other connections or other sobject names, with names compared
			// ignoring case, and skips them once the grid is disposed.
			if (Utils.isDisposed(grid) || !conn.equals(sobjDetails.getConnection())
					|| !sobjName.equalsIgnoreCase(sobjDetails.getName()))
				return;

			refresh(false);
		});
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);

		// Only the refresh button passes force as true; init and refresh events pass false to the
		// connection.
		tb.buttonRefresh(() -> refresh(true));

		tb.separator();

		// Each toggle persists its state under its preference key, stores the new flag and
		// re-filters the cached list without fetching from the connection.
		tb.addMenuFilter(mgr -> {
			mgr.addPersistedToggle("Standard Fields", Pref_StandardFields, true, v -> {
				showStandardFields = v;
				setInput();
			});
			mgr.addPersistedToggle("Custom Fields", Pref_CustomFields, true, v -> {
				showCustomFields = v;
				setInput();
			});

			mgr.addPersistedToggle("System Fields", Pref_SystemFields, (v) -> {
				showSystemFields = v;
				setInput();
			});
		});
		tb.addSearchRows((v) -> grid.setSearchRows(v));

		tb.separator();
		tb.addStatus();
	}

	private void createGrid(Composite parent) {
		DatatableOptions<ParentField> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(false);
		options.setStatusConsumer(s -> updateStatus());
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openItems);
		options.setConnection(conn);
		options.setRecordsPlural("Parent Fields");

		// The first column shows the relationship name with an icon chosen by ImageProvider for
		// the field.
		options.addColumn("Parent Field", DatatableColType.text, 225, fld -> fld.getRelationshipName(),
				fld -> ImageProvider.getImage(fld));
		options.addColumn("Parent Object", DatatableColType.text, 200, fld -> fld.getObjectName());
		options.addColumn("Base Field", DatatableColType.text, 200, fld -> fld.getFieldName());
		options.addColumn("Type", DatatableColType.text, 100, fld -> fld.getRelationshipType());
		options.addColumn("Master/Detail Level", DatatableColType.text, 100, fld -> fld.getMasterDetailLevel());
		// Decided by the object name's suffix alone: "Invoice__c" or "Log__b" shows true,
		// "Account" shows false.
		options.addColumn("Custom Object", DatatableColType.boolean_, 100,
				fld -> fld.getObjectName().endsWith("__c") || fld.getObjectName().endsWith("__b"));

		grid = new DatatableGrid<>(parent, options);
	}

	private void updateStatus() {
		int shownSize = grid.getFilteredRecords().size();
		int allSize = parentFields.size();
		// For 12 visible rows out of 40 loaded this gives "12 of 40 Fields"; when nothing is
		// hidden it gives "40 Fields".
		tb.setStatus(shownSize == allSize ? shownSize + " Fields" : shownSize + " of " + allSize + " Fields");
	}

	private void openItems(List<ParentField> items) {
		for (ParentField fld : items) {
			// Opens the parent object of each selected row, not the object this widget belongs to.
			ActionsManager.instance.openSobject(conn, fld.getObjectName());
		}
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.addMenu("Open Salesforce UI", null, openMenu -> {
			openMenu.add("View Page", () -> openTriggersInSfdcUI());
		});
	}

	private void openTriggersInSfdcUI() {
	}

	private void setInput() {
		final List<ParentField> filteredParentFields = parentFields.stream().filter(fld -> isShowField(fld))
				.collect(Collectors.toList());
		grid.setInput(filteredParentFields);
	}

	private boolean isShowField(ParentField fld) {
		// The custom check comes first, so a custom field that Utils also counts as a system
		// parent field follows the Custom Fields toggle.
		if (fld.isCustom())
			return showCustomFields;
		if (Utils.isSystemParentField(fld))
			return showSystemFields;

		return showStandardFields;
	}

	private void refresh(boolean force) {
		refresher.runInExecutingWidget(this, "Refreshing Parent Fields...", monitor -> {
			// Replaces the cache that setInput and updateStatus read, so both depend on a load
			// having run first.
			parentFields = conn.getSobject(sobjName, force, monitor).getParentFields();

			// The grid is only touched on the UI thread, so the filtered input is pushed there
			// with syncExec.
			Utils.syncExec(() -> setInput());
		});
	}

	@Override
	public void init() {
		// Guards against building the toolbar and grid twice when init is called again.
		if (grid == null) {
			createToolBar(this);
			createGrid(this);
			refresh(false);
		}
	}
}
