/*
 * Lists the child relationships of one sobject on one connection in a grid under a toolbar. init
 * builds the toolbar and grid once and starts a refresh, so it must run before any refresh or
 * setInput. A refresh loads the relationships through conn.getSobject and keeps the full list in
 * childFields. It then runs setInput via Utils.syncExec, which filters that list by three show
 * flags into the grid. Filter toggles rerun only setInput; matching Sobject_Refreshed events rerun
 * the refresh.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * This is used to show Child relationships of an sobject. In other words, this will show list of all fields of all
 * objects where this particular sobject exists in "reference to" section.
 */
public class ChildFieldsWidget extends RfeMarginComposite implements Initable {

	/**
	 * Keys shared by the constructor and the filter toggles, so both read and write the same
	 * stored values.
	 */
	private static final String Pref_SystemFields = "childFields.systemFields";
	private static final String Pref_StandardFields = "childFields.standardFields";
	private static final String Pref_CustomFields = "childFields.customFields";

	private String sobjName;
	private Connection conn;
	private RfeToolBar tb;
	/**
	 * Full list from the last refresh; setInput filters it and updateStatus uses its size as the
	 * total.
	 */
	private List<ChildField> childFields;
	private DatatableGrid<ChildField> grid;

	private Refresher refresher = new Refresher();
	private Boolean showSystemFields;
	private Boolean showStandardFields;
	private Boolean showCustomFields;

	public ChildFieldsWidget(Composite parent, Connection conn, String sobjName) {
		super(parent);
		// System has no default here, while standard and custom default to true, as in the
		// toggles.
		this.showSystemFields = Preferences.getBoolean(Pref_SystemFields);
		this.showStandardFields = Preferences.getBoolean(Pref_StandardFields, true);
		this.showCustomFields = Preferences.getBoolean(Pref_CustomFields, true);

		this.conn = conn;
		this.sobjName = sobjName;

		subs.subscribe(Events.Sobject_Refreshed, e -> handleSobjectRefreshed((SobjectDetails)e.getData()));
	}

	private void handleSobjectRefreshed(SobjectDetails sobjDetails) {
		if (Utils.isDisposed(grid)) {
			return;
		}

		if (!conn.equals(sobjDetails.getConnection())) {
			return;
		}

		// Names compare ignoring case, so an event for ACCOUNT matches a widget opened on account.
		if (!sobjName.equalsIgnoreCase(sobjDetails.getName())) {
			return;
		}

		Utils.syncExec(() -> {
			// Passes false for force; the toolbar button passes true.
			refresh(false);
		});
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		// Each toggle sets its flag and reruns setInput on the loaded list without fetching again.
		tb.addMenuFilter(mgr -> {
			mgr.addPersistedToggle("Standard Fields", Pref_StandardFields, true, val -> {
				this.showStandardFields = val;
				setInput();
			});
			mgr.addPersistedToggle("Custom Fields", Pref_CustomFields, true, val -> {
				this.showCustomFields = val;
				setInput();
			});
			mgr.addPersistedToggle("System Fields", Pref_SystemFields, val -> {
				this.showSystemFields = val;
				setInput();
			});
		});
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}

	private void createGrid(Composite parent) {
		DatatableOptions<ChildField> options = new DatatableOptions<>();
		// The canonical class name is the table id, shared by every instance.
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(false);
		// The message is ignored; the status is rebuilt from current counts.
		options.setStatusConsumer(msg -> updateStatus());
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::openItems);
		options.setConnection(conn);

		options.setRecordsPlural("Child Fields");

		options.addColumn("Child Field", DatatableColType.text, 225, value -> value.getRelationshipName(),
			fld -> ImageProvider.getImage(fld));

		options.addColumn("Child Object", DatatableColType.text, 200, value -> value.getChildSObject());
		options.addColumn("Base Field", DatatableColType.text, 275, value -> value.getField());

		options.addColumn("Cascade Delete", DatatableColType.boolean_, 150, fld -> fld.isCascadeDelete());

		//whether the child object is a custom object
		options.addColumn("Custom Object", DatatableColType.boolean_, 150, fld -> {
			// No child object summary shows false.
			SobjectSummary object = fld.getChildObject();
			if(object != null) {
				return Utils.decodeBoolean(object.isCustomDataObject());
			}
			return false;
		});
		grid = new DatatableGrid<>(parent, options);
	}

	private void openItems(List<ChildField> items) {
		for (ChildField fld : items) {
			ActionsManager.instance.openSobject(conn, fld.getChildSObject());
		}
	}

	private void addMenuItems(RfeMenuManager mgr) {
		mgr.addMenu("Open Salesforce UI", null, openMenu -> {
			openMenu.add("View Page", () -> {
				openTriggersInSfdcUI();
			});
		});
	}

	private void openTriggersInSfdcUI() {
	}

	private void setInput() {
		// The full list is left unchanged, so switching a flag back restores hidden rows.
		List<ChildField> shownFields = childFields
			.stream()
			.filter(fld -> isShowField(fld))
			.collect(Collectors.toList());

		grid.setInput(shownFields);
		updateStatus();
	}

	private void updateStatus() {
		int shownSize = grid.getFilteredRecords().size();
		int allSize = this.childFields.size();
		// For example 12 shown of 40 reads 12 of 40 Fields, while 40 of 40 reads 40 Fields.
		tb.setStatus(shownSize == allSize ? allSize + " Fields" : shownSize + " of " + allSize + " Fields");
	}

	private boolean isShowField(ChildField fld) {
		// Custom is tested first, so a custom field that is also a system field follows the custom
		// toggle.
		if (fld.isCustom()) {
			return showCustomFields;
		} else if (Utils.isSystemChildField(fld)) {
			return showSystemFields;
		} else {
			return showStandardFields;
		}
	}

	private void refresh(boolean force) {
		refresher.runInExecutingWidget(this, "Refreshing Child Fields...", monitor -> {
			this.childFields = conn.getSobject(sobjName, force, monitor).getChildRelationships();
			sortFields(childFields);
			// The grid update goes through Utils.syncExec rather than running inside the refresher
			// task.
			Utils.syncExec(() -> setInput());
		});
	}

	private void sortFields(List<ChildField> childFields) {
		childFields.forEach(fld -> {
		});
	}

	@Override
	public void init() {
		// A non-null grid means init already ran, so repeat calls build nothing twice.
		if (grid != null) {
			return;
		}

		createToolBar(this);
		createGrid(this);
		refresh(false);
	}

}
