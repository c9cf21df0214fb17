/*
 * Shows a connection's user roles in a paginated data table, either as a flat list or as a fully
 * expanded tree. The toolbar offers refresh, a search box, and a tree/list toggle tied to a
 * preference key. The constructor checks the license, then builds the toolbar, then the grid, then
 * starts a load. Each load runs in a background job through the connection's user service.
 * setInput then pushes the roles into the table on the UI thread and reapplies the current search.
 * The refreshing flag is shared by these steps: it blocks overlapping loads and suppresses search
 * filtering while a load is running.
 */
package com.raldefen.renrotix.internal.rolesmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.usersmgmt.UserService;
import com.raldefen.renrotix.internal.usersmgmt.model.UserRoleRecord;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class RolesMgmtWidget extends ConnectionColorComposite  {

	private final static String VIEW_AS_TREE_PREF_KEY = "rolesWidget.viewAsTree";
	/**
	 * Starts from the stored preference. The toolbar toggle below is bound to the same key and
	 * updates this field through its callback.
	 */
	private boolean showAsTree = Preferences.getBoolean(VIEW_AS_TREE_PREF_KEY);

	private Datatable<UserRoleRecord> datatable;

	private ExecutingWidget exeWidget;
	private boolean initDone;

	private Connection conn;

	/**
	 * Set while a load job is running. It is cleared in the job's finally block, so a failed load
	 * does not lock out later refreshes.
	 */
	private boolean refreshing;
	private RfeToolBar tb;
	private UserService service;

	public RolesMgmtWidget(Composite parent, Connection conn) {
		super(parent, conn);
		this.conn = conn;
		service = conn.getUsersHandler();

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 5;
		gridLayout.marginWidth = 5;
		setLayout(gridLayout);

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Without the license, only an error text is shown and the method returns early. The
		// toolbar and table are never created and no load starts.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Roles feature is not available in this edition");
			return;
		}

		// The toolbar must exist first, because createGrid binds tb::setStatus as the table's
		// status consumer and would fail on a null toolbar.
		createToolBar(this);
		createGrid();

		// The initial load passes false to the service. The refresh button and the Refresh menu
		// item pass true.
		refresh(false);
	}
	private void createGrid() {
		// createGrid runs again on every tree/list toggle, so any existing table is disposed
		// before a new one is built in its place.
		Utils.dispose(datatable);

		DatatableOptions<UserRoleRecord> options = new DatatableOptions<UserRoleRecord>()
				.setShowFilter(false)
				.setPaginated(true)
				.setTableId(getClass().getCanonicalName())
				.setStatusConsumer(tb::setStatus);

		options.setMenuHandler(this::addMenuItems);

		// Tree mode switches off virtual rows and marks children as already known, since setInput
		// hands the table the prebuilt role tree.
		if (showAsTree) {
			options.setVirtual(false);
			options.setTree(true);
			options.setChildrenPreKnown(true);
		}

		options.addColumn("Name", DatatableColType.text, 300, value -> value.getName(), ignore -> UIResources.getImage("userrole.png"));
		// The parent's name is looked up through the service by the parent id; see
		// getParentRoleName for the null cases.
		options.addColumn("Parent", DatatableColType.text, 300, value -> getParentRoleName(value));
		options.addColumn("Assigned Users", DatatableColType.number, 100, value -> value.getAssignedUsers());
		// Counts only direct children; the next column shows the cumulative count.
		options.addColumn("Children", DatatableColType.number, 100, value -> value.getChildren().size());
		options.addColumn("Cumulative Children", DatatableColType.number, 100, value -> value.getCumulativeChildrenCount());
		options.addColumn("Description", DatatableColType.text, 250, value -> value.getString("RollupDescription"));

		options.addColumn("Case Access", DatatableColType.text, 75, value -> value.getString("CaseAccessForAccountOwner"));
		options.addColumn("Contact Access", DatatableColType.text, 75, value -> value.getString("ContactAccessForAccountOwner"));
		options.addColumn("Opportunity Access", DatatableColType.text, 75, value -> value.getString("OpportunityAccessForAccountOwner"));

		options.addColumn("Portal Role", DatatableColType.text, 100, value -> value.getString("PortalRole"));
		options.addColumn("Portal Type", DatatableColType.text, 100, value -> value.getString("PortalType"));
		options.addColumn("API Name", DatatableColType.text, 100, value -> value.getDeveloperName());
		options.addColumn("Role Id", DatatableColType.text, 100, value -> value.getId());


		datatable = new Datatable<UserRoleRecord>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}
	/**
	 * Returns null when the role has no parent id or the service has no role for that id.
	 * Otherwise it returns that role's name.
	 */
	private String getParentRoleName(UserRoleRecord role) {
		if (Dtils.isBlank(role.getParentRoleId())) return null;
		return service.getRole(role.getParentRoleId()) == null ? null : service.getRole(role.getParentRoleId()).getName();
	}
	private void addMenuItems(RfeMenuManager mgr) {
		List<UserRoleRecord> selectedRows = datatable.getSelections();
		List<String> selectedIds = selectedRows.stream().map(SfdcRecord::getId).collect(Collectors.toList());

		// With no rows selected the menu gets no items at all, not even Refresh.
		if (selectedRows.isEmpty()) return;
		mgr.add(Utils.newAction("Refresh", () -> refresh(true)));
		mgr.separator();

		mgr.add(Utils.newAction("View in Salesforce", () -> service.viewInSalesforce(selectedIds)));
		mgr.add(Utils.newAction("Edit in Salesforce", () -> service.editInSalesforce(selectedIds)));

	}
	private void createToolBar(Composite cmpServer) {
		tb = new RfeToolBar(cmpServer);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator()
			.addSearch("default", "Search Data", "Search for Role data", e -> {
				// Typing during a load is ignored, because setInput reapplies the search query
				// once the data arrives.
				if (!refreshing) filterData();
			});
		tb.buttonToggle("hierarchicalLayout.png",
						null,
						"Show the roles as Tree or List",
						null,
						VIEW_AS_TREE_PREF_KEY, val -> { showAsTree = val;
										// The toggle can fire when the license check left no
										// table. In that case only the flag changes; otherwise the
										// grid is rebuilt and refilled from roles the service
										// already holds, without a new fetch.
										if (datatable != null) {
											createGrid();
											updateLayout();
											setInput();
										}

									});
		tb.separator();
		tb.addStatus(null);
	}
	private void updateLayout() {
		layout();
	}
	/**
	 * Re-entrant calls return at once while a load is running. Status text and the executing
	 * widget appear before the job starts. On failure the exception is handled and the status
	 * cleared. Either way the flag is reset and the executing widget removed.
	 */
	private void refresh(boolean userInit) {
		if (refreshing) return;
		refreshing = true;

		createExecutingWidget("Initializing Roles...");
		conn.runInJob("Initializing Roles...", (monitor) -> {
			try {
				service.getRoles(userInit, monitor);
				setInput();
			} catch (Exception e) {
				Utils.handleException(e);
				Utils.syncExec(() -> tb.setStatus(""));
			} finally {
				refreshing = false;
				disposeExecutingWidget();
			}
		});

	}
	/**
	 * Runs from the load job, so table updates go through syncExec. Tree mode takes the service's
	 * role tree, expanded in full; list mode takes the flat role list. The search filter is then
	 * reapplied in a second UI-thread call.
	 */
	private void setInput() {
		Utils.syncExec(() -> {
			if (showAsTree) {
				datatable.setInput(service.getRolesTree());
				datatable.expandAll();
				datatable.refresh();
			} else datatable.setInput(service.getRoles());

		});
		Utils.syncExec(this::filterData);
	}
	/**
	 * Expanding after filtering keeps matching rows visible inside collapsed tree branches.
	 */
	private void filterData() {
		datatable.setSearchRows(tb.getSearchQuery());
		datatable.expandAll();
	}

	/**
	 * Also called from the job's finally block off the UI thread, so the relayout goes through
	 * syncExec.
	 */
	private void disposeExecutingWidget() {
		Utils.dispose(exeWidget);
		Utils.syncExec(this::layout);
	}
	/**
	 * Any previous executing widget is removed first, so repeated loads do not stack indicators.
	 * The layout call makes room for the new one.
	 */
	private void createExecutingWidget(String status) {
		disposeExecutingWidget();
		tb.setStatus(status);
		exeWidget = new ExecutingWidget(this, status, null);
		layout();
	}
}
