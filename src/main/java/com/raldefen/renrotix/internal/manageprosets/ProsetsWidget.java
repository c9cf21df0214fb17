/*
 * A composite that lists a connection's profiles and permission sets in a grid, with a toolbar for
 * refreshing, filtering by type and source, searching and a status line. The constructor builds
 * the toolbar, then the grid, then starts a background load through the Refresher. The loaded list
 * is kept in prosets, and setInput filters it with the five show flags before handing it to the
 * grid. Those flags start from stored preferences and are changed by persisted toggles in the
 * filter menu, each of which refilters the loaded list without reloading. Menu and open actions
 * all act on the current grid selection.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityInput;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class ProsetsWidget extends ConnectionColorComposite{

	/**
	 * These keys are shared by the field initialisers below and the persisted toggles in
	 * createToolbar; changing a key string means values already stored under the old key are no
	 * longer read.
	 */
	private static final String Pref_StandardProfiles = "prosets.standrdProfiles";
	private static final String Pref_CustomProfiles = "prosets.customProfiles";
	private static final String Pref_Permsets = "prosets.permsets";
	private static final String Pref_OrgLocal = "prosets.orgLocal";
	private static final String Pref_ManagedPackage = "prosets.managedPackage";

	private Connection conn;
	private RfeToolBar tb;
	
	/**
	 * Runs loads off the UI thread while this widget shows a progress message.
	 */
	private Refresher refresher = new Refresher();
	
	/**
	 * Full, unfiltered result of the last load; it stays null until the first load finishes, and
	 * both setInput and updateStatus read it.
	 */
	private List<Proset> prosets;

	private DatatableGrid<Proset> grid;

	/**
	 * Each flag defaults to true, so every kind of record is shown until the user turns a toggle
	 * off.
	 */
	private Boolean showPermsets = Preferences.getBoolean(Pref_Permsets, true);
	private Boolean showStandardProfiles = Preferences.getBoolean(Pref_StandardProfiles, true);
	private Boolean showCustomProfiles = Preferences.getBoolean(Pref_CustomProfiles, true);
	private Boolean showOrgLocal = Preferences.getBoolean(Pref_OrgLocal, true);
	private Boolean showManagedPackage = Preferences.getBoolean(Pref_ManagedPackage, true);

	/**
	 * Looked up once, on the first load, and reused by isShowBySource on every later filter pass.
	 */
	private String orgNs;

	public ProsetsWidget(Composite parent, Connection conn) {
		super(parent, conn);
		this.conn = conn;
		// The toolbar is created first so it sits above the grid in the composite, and tb already
		// exists when the grid's status callback calls updateStatus.
		createToolbar();
		createGrid();
		
		// The first load passes force=false to the proset handler; the toolbar's Refresh button
		// passes true.
		refresh(false);
	}

	private void createGrid() {
		DatatableOptions<Proset> options = new DatatableOptions<>();
		options.setShowFilter(false);
		// The grid's own status text is ignored; updateStatus builds a shown-versus-loaded count
		// instead.
		options.setStatusConsumer(val -> updateStatus());
		options.setOpenHandler(sels -> openItems());
		options.setMenuHandler(mgr -> addMenuItems(mgr));
		options.setRecordsPlural("Profiles/Permsets");
		
		options.addColumn("Label", DatatableColType.text, 300, v -> v.getLabel(), v -> ImageProvider.getImage(v));
		options.addColumn("Name", DatatableColType.text, 200, v -> v.getName());
		options.addColumn("Type", DatatableColType.text, 70, v -> v.getType());
		options.addColumn("Namespace", DatatableColType.text, 75, v -> v.getNamespace());
		options.addColumn("Custom", DatatableColType.boolean_, 50, v -> v.isCustom());
		options.addColumn("License", DatatableColType.text, 150, v -> v.getLicense());
		options.addColumn("Permset Groups", DatatableColType.text, 150, v -> v.getGroups());
		options.addColumn("Total Users", DatatableColType.int_, 100, v -> v.getAssignedUsersTotal());
		options.addColumn("Active Users", DatatableColType.int_, 100, v -> v.getAssignedUsersActive());
		options.addColumn("Description", DatatableColType.text, 300, v -> v.getDescription());
		options.addColumn("Created By", DatatableColType.text, 150, value -> value.getCreatedBy());
		options.addColumn("Created Date", DatatableColType.datetime, 175, value -> value.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 150, value -> value.getModifiedBy());
		options.addColumn("Modified Date", DatatableColType.datetime, 175, value -> value.getModifiedDate());
		
		grid = new DatatableGrid<>(this, options);
	}
	private void updateStatus() {
		int shownSize = grid.getFilteredRecords().size();
		int allSize = prosets.size();
		// allSize counts every loaded record, including those hidden by the type or source
		// toggles; with 40 loaded and 12 shown the status reads "12 of 40 Profile/Permsets".
		tb.setStatus(shownSize == allSize ? allSize + " Profile/Permsets" : shownSize + " of " + allSize + " Profile/Permsets");
	}
	private void addMenuItems(RfeMenuManager mgr) {
		List<Proset> sels = grid.getSelections();
		// Assigned users can only be opened for exactly one record, because openAssignedUsers
		// passes grid.getSelection() rather than the whole selection.
		boolean single = sels.size() == 1;

		mgr.add("View Access", this::viewAccess);
		mgr.add("Manage/Compare Access", this::openItems);
		
		if(single) {
			mgr.add("View Assigned Users", this::openAssignedUsers);
		}
		mgr.addMenu("Open Salesforce UI", null, openMgr-> {
			// View Page opens one page per selected record, using "/" followed by the record Id.
			openMgr.add("View Page", () -> openSalesforceViewPage());
			openMgr.add("Profiles Page", () -> conn.openSalesforcePath("/setup/ui/profilelist.jsp"));
			openMgr.add("Permsets Page", () -> conn.openSalesforcePath("/0PS"));
		});
	}
	private void viewAccess() {
		List<Proset> sels = grid.getSelections();
		if(sels.isEmpty()) {
			// An empty selection is reported in the toolbar status instead of opening an empty
			// dialog.
			tb.setStatusError("Please select one or more Profiles/Permsets and try again");
			return;
		}
		
		ViewProsetAccessDialog dialog = new ViewProsetAccessDialog(Utils.getMainShell(), conn, sels);
		dialog.open();
	}

	private void openAssignedUsers() {
		AssginedUsersMgmtDialog dialog = new AssginedUsersMgmtDialog(Utils.getMainShell(), grid.getSelection());
		dialog.open();
	}

	private void openSalesforceViewPage() {
		for(Proset proset : grid.getSelections()) {
			conn.openSalesforcePath("/" + proset.getId());
		}
	}

	private void openItems() {
		// The editor is opened by its id with every selected record; unlike viewAccess, there is
		// no check for an empty selection here.
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new ProsetSecurityInput(conn, grid.getSelections()));
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.addMenuFilter(mgr -> {
			// Each toggle stores its value under its key, updates the matching flag and refilters
			// the already loaded list.
			mgr.addPersistedToggle("Standard Profiles", Pref_StandardProfiles, true, val -> {showStandardProfiles=val;setInput();});
			mgr.addPersistedToggle("Custom Profiles", Pref_CustomProfiles, true, val -> {showCustomProfiles=val;setInput();});
			mgr.addPersistedToggle("Permsets", Pref_Permsets, true, val -> {showPermsets=val;setInput();});
			mgr.separator();
			mgr.addPersistedToggle("Org Local", Pref_OrgLocal, true, val -> {showOrgLocal=val;setInput();});
			mgr.addPersistedToggle("Managed Package", Pref_ManagedPackage, true, val -> {showManagedPackage=val;setInput();});
		});
		tb.separator();
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}

	private void refresh(boolean force) {
		
		refresher.runInExecutingWidget(this, "Loading Profiles/Permsets...", monitor -> {
			
			// The namespace lookup happens inside the background task, so it never blocks the UI
			// thread.
			if(orgNs==null) {
				orgNs = conn.getOrgNamespace();
			}

			prosets = conn.getProsetHandler().getProsets(force, monitor);
			// setInput touches the grid and the toolbar, so it is handed back to the UI thread.
			Utils.syncExec(() -> setInput());
		});
	}

	private void setInput() {

		// A record is shown only when it passes both the type test and the source test.
		List<Proset> shownItems = prosets.stream()
			.filter(fld -> isShowByType(fld) && isShowBySource(fld))
			.collect(Collectors.toList());
		
		grid.setInput(shownItems);
		updateStatus();
	}
	
	private boolean isShowBySource(Proset proset) {
		// With both sources on, the namespace check is skipped. With only Org Local on, a record
		// is kept when its namespace matches the org's. With only Managed Package on, it is kept
		// when the namespace does not match. With both off, nothing is shown.
		if(showOrgLocal && showManagedPackage) return true;
		boolean nsMatch = Utils.isNamespaceMatches(orgNs, proset.getNamespace());
		
		return showOrgLocal ? nsMatch : (showManagedPackage && !nsMatch);
	}
	
	private boolean isShowByType(Proset item) {
		// Permsets depend only on the Permsets toggle; profiles are split by isCustom between the
		// Custom and Standard toggles.
		if(item.isPermset()) return showPermsets;
		return (item.isCustom() ? showCustomProfiles : showStandardProfiles);
	}


}
