/*
 * Shows the users of one connection in a filterable grid and runs bulk user actions from the
 * grid's context menu. Nothing loads until the search dialog supplies criteria. A refresh then
 * runs the search as a background job, rebuilds the grid on the UI thread, feeds it the results as
 * a flat list or a manager tree, and rebuilds the quick filters. Bulk actions ask for
 * confirmation, call the user service inside a connection job, report per-user errors, and then
 * repaint the grid. A users-refreshed event for the same connection re-applies the toolbar search
 * without querying again.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.DatatableUtils;
import com.raldefen.renrotix.internal.common.datatable.filter.FilterOperator;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.renrotix.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareusers.CompareUsersInput;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaOptions;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class UsersWidget extends ConnectionColorComposite {
	/**
	 * Read once when the widget is built, so a later change to this preference takes effect only
	 * in a new widget.
	 */
	private boolean showAsTree = Preferences.getBoolean("VIEW_AS_TREE_PREF_KEY");
	private DatatableGrid<UserRecord> grid;
	private ExecutingWidget exeWidget;
	private Connection conn;
	/**
	 * Set while a search job runs. It makes further refreshes and toolbar searches return at once
	 * instead of touching a grid that is disposed or being rebuilt.
	 */
	private boolean refreshing;
	private RfeToolBar tb;
	private UserService service;
	private List<DatatableFilter> filters = new ArrayList<>();
	/**
	 * Stays null until the search dialog is confirmed, and refresh(boolean) refuses to search
	 * while it is null.
	 */
	private UserSearchCriteriaReq req;
	/**
	 * Results of the last search. The job thread assigns it and the UI thread reads it, and
	 * refresh(List) updates it in place.
	 */
	private List<UserRecord> users;

	public UsersWidget(Composite parent, Connection conn) {
		super(parent, conn);
		this.conn = conn;
		this.service = conn.getUsersHandler();
		// Subscribes before the license check, so the subscription exists even when the widget
		// shows only the error text.
		subs.subscribe(Events.Users_Refreshed, e -> handleUsersRefreshed(e));

		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "User Management feature is not available in this edition");
			// Returns before the toolbar and grid exist, so in this edition the widget shows only
			// the error text.
			return;
		}

		// Must run before createGrid because the grid options bind tb::setStatus, and a bound
		// method reference on a null tb throws at creation.
		createToolBar(this);
		createGrid();
	}

	private void handleUsersRefreshed(Event e) {
		Connection refreshedConn = (Connection) e.getData();
		// Ignores events with no connection and events that arrive after the grid is disposed.
		if (refreshedConn == null || Utils.isDisposed(grid)) return;
		
		// Each widget reacts only to refreshes of its own connection, matched by connection id.
		if (!refreshedConn.getId().equals(conn.getId())) return;
		
		Utils.syncExec(() -> {
			filterData();
			grid.refresh();
		});
	}

	/**
	 * Builds a fresh grid with a fixed set of user columns plus one column for each extra
	 * preferred field. It disposes the old grid and the progress widget first, so the composite
	 * holds only one of them.
	 */
	private void createGrid() {
		disposeExecutingWidget();
		Utils.dispose(grid);

		DatatableOptions<UserRecord> options = new DatatableOptions<UserRecord>().setShowFilter(false)
				.setPaginated(true).setTableId(getClass().getCanonicalName()).setStatusConsumer(tb::setStatus)
				.setOpenHandler(this::openUserDetails);

		options.setMenuHandler(this::addMenuItems);

		// Tree mode turns off virtual rendering and marks children as known up front, because
		// setInput passes a fully built manager tree.
		if (showAsTree) {
			options.setVirtual(false);
			options.setTree(true);
			options.setChildrenPreKnown(true);
		}

		options.addColumn("Name", DatatableColType.text, 300, value -> value.getName(), val -> UIResources.getImage("user.png"));
		options.addColumn("Active", DatatableColType.boolean_, 50, value -> value.getActive());
		options.addColumn("Title", DatatableColType.text, 250, value -> value.getTitle());
		options.addColumn("Department", DatatableColType.text, 100, value -> value.getDepartment());
		options.addColumn("Division", DatatableColType.text, 100, value -> value.getDivision());
		options.addColumn("Profile", DatatableColType.text, 100, value -> value.getProfileName());
		options.addColumn("Role", DatatableColType.text, 100, value -> value.getRoleName());
		options.addColumn("Usertype", DatatableColType.text, 200, value -> value.getUserType());
		options.addColumn("License", DatatableColType.text, 200, value -> value.getLicense());
		options.addColumn("Manager", DatatableColType.text, 200, value -> value.getManagerName());
		options.addColumn("Manager Hierarchy", DatatableColType.text, 200,
				value -> service.getReportingHierarchy(value));
		// Zero reportees gives null, so the cell stays empty: no children shows blank, three
		// children shows 3.
		options.addColumn("Reportees", DatatableColType.number, 100,
				value -> value.getChildren().size() == 0 ? null : value.getChildren().size());
		options.addColumn("Cumulative Reportees", DatatableColType.number, 100,
				value -> value.getCumulativeReportees() == 0 ? null : value.getCumulativeReportees());

		options.addColumn("Email", DatatableColType.text, 300, value -> value.getEmail());
		options.addColumn("Username", DatatableColType.text, 100, value -> value.getUsername());
		options.addColumn("Employee Number", DatatableColType.text, 100, value -> value.getEmployeeNumber());
		options.addColumn("Company", DatatableColType.text, 100, value -> value.getCompany());

		options.addColumn("Profile Id", DatatableColType.text, 100, value -> value.getProfileId());
		options.addColumn("Manager Id", DatatableColType.text, 100, value -> value.getManagerId());
		options.addColumn("Role Id", DatatableColType.text, 100, value -> value.getRoleId());

		options.addColumn("Last Login", DatatableColType.datetime, 100, value -> value.getLastlogindate());
		options.addColumn("Id", DatatableColType.text, 200, value -> value.getId());

		options.addColumn("Created By", DatatableColType.text, 100, value -> value.getCreatedByName());
		options.addColumn("Created Date", DatatableColType.datetime, 100, value -> value.getCreatedDate());

		options.addColumn("Modified By", DatatableColType.text, 100, value -> value.getModifiedByName());
		options.addColumn("Modified Date", DatatableColType.datetime, 100, value -> value.getModifiedDate());

		// Adds a column only for preferred fields whose names are not already among the default
		// user fields, compared without case. Each field runs inside its own Utils.runInErrorGuard
		// call.
		for (SobjectField fld : service.getUserPreferredFields()) {
			Utils.runInErrorGuard(() -> {
				if (!Dtils.containsIgnoreCase(UserService.defaultUserFields, fld.getName()))
					options.addColumn(fld.getLabel(), DatatableUtils.getColType(fld), 200, v -> v.getString(fld.getName()));
			});
		}

		grid = new DatatableGrid<UserRecord>(this, options);
		grid.setLayoutData(Utils.newGridDataFilling());
	}

	/**
	 * Builds the context menu from the current selection. With nothing selected it offers only the
	 * global actions and returns.
	 */
	private void addMenuItems(RfeMenuManager mgr) {
		List<UserRecord> sels = grid.getSelections();
		boolean single = sels.size() == 1;
		// Null when nothing is selected, but it is only read in the single-selection branch.
		UserRecord user = Dtils.firstOrNull(sels);
		List<String> selectedIds = sels.stream().map(SfdcRecord::getId).collect(Collectors.toList());

		if (sels.isEmpty()) {
			mgr.add(Utils.newAction("Refresh All", () -> refresh(true)));
			mgr.separator();
			mgr.add(Utils.newAction("Import Users", this::importUsers));
			mgr.separator();

			mgr.add(Utils.newAction("View User Object", () -> ActionsManager.instance.openSobject(conn, "User")));

			mgr.add(Utils.newAction("View User Home in Salesforce",
					() -> conn.openSalesforcePath("/005?isUserEntityOverride=1")));

			return;
		}

		mgr.add(Utils.newAction("Refresh All", () -> refresh(true)));
		mgr.add(Utils.newAction("Refresh", () -> refresh(selectedIds)));
		mgr.separator();

		mgr.add(Utils.newAction("Open", () -> openUserDetails(sels)));
		mgr.add(Utils.newAction("Compare", () -> compareUsers(sels)));

		mgr.addMenu("Open Other", null, otherMgr -> {
			otherMgr.add(Utils.newAction("User Object", () -> ActionsManager.instance.openSobject(conn, "User")));
		});

		mgr.addMenu("Open Salesforce UI", null, sfdcMgr -> {
			sfdcMgr.add(Utils.newAction("View Page", () -> service.viewInSalesforce(selectedIds)));
			sfdcMgr.add(Utils.newAction("Edit Page", () -> service.editInSalesforce(selectedIds)));

			sfdcMgr.add(Utils.newAction("Users List Page",
					() -> conn.openSalesforcePath("/005?isUserEntityOverride=1")));
		});

		mgr.separator();

		// For one user, only the toggle that fits the current state is offered (an active user
		// sees Inactivate). For several users, both are offered because their states can differ.
		if (single) {
			mgr.add(Utils.newAction("Login", () -> loginAs(sels.get(0).getId())));

			if (user.getActive())
				mgr.add(Utils.newAction("Inactivate", () -> setActive(false, selectedIds)));
			else mgr.add(Utils.newAction("Activate", () -> setActive(true, selectedIds)));
		} else {
			mgr.add(Utils.newAction("Activate", () -> setActive(true, selectedIds)));
			mgr.add(Utils.newAction("Inactivate", () -> setActive(false, selectedIds)));
		}

		mgr.add(Utils.newAction("Reset Password", () -> resetPassword(selectedIds)));
		mgr.separator();

		mgr.add(Utils.newAction("Cleanup Sandbox Emails", () -> setMaskUnmaskEmails(false, selectedIds)));
		mgr.separator();

		mgr.add(Utils.newAction("Import Users", this::importUsers));
		mgr.separator();
	}

	private void compareUsers(List<UserRecord> sels) {
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new CompareUsersInput(conn, sels));
	}

	private void importUsers() {
		UsersImportDialog dialog = new UsersImportDialog(Utils.getMainShell(), conn);
		dialog.open();
	}

	private void openUserDetails(List<UserRecord> selectedRows) {
		UserDetailsEditorInput input = new UserDetailsEditorInput(conn, new UsersModel(selectedRows));
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", input);
	}

	private void loginAs(String id) {
		// Builds a login-as path from the session's org id and the target user id. The return URL
		// is "/" plus the id, followed by a URL-encoded query suffix, so its ampersand does not
		// split the outer query string.
		conn.openSalesforcePath(new StringBuilder("/servlet/servlet.su?")
				.append("oid=").append(conn.getSfdcSession().getOrgId())
				.append("&").append("suorgadminid=").append(id)
				.append("&").append("retURL=/").append(id)
				.append(Dtils.urlEncode("?noredirect=1&isUserEntityOverride=1"))
				.append("&").append("targetURL=/home/home.jsp")
				.toString());
	}

	/**
	 * Re-fetches the given users and merges them into the cached list: for cached A,B and
	 * refreshed B',C, B takes B''s values in place and C is appended. An empty id list makes no
	 * service call.
	 */
	private void refresh(List<String> selectedIds) {
		if (selectedIds.isEmpty()) return;

		List<UserRecord> refreshUsers = service.refreshUsers(selectedIds);
		Map<String, UserRecord> usersMap = new HashMap<>();
		// Indexes the cached users by id, so each refreshed record is matched with one map lookup.
		for (UserRecord user : users) {
			usersMap.put(user.getId(), user);
		}
		for (UserRecord user : refreshUsers) {
			UserRecord currUser = usersMap.get(user.getId());
			if (currUser == null) {
				users.add(user);
			} else {
				currUser.setValues(user.getValues());
			}

		}

	}

	/**
	 * Rebuilds the quick-filter tree from the records now in the grid: one group each for License,
	 * Profile, Dept and Division. Each group has one child per distinct non-blank value, and that
	 * child holds a single equals condition on the matching column.
	 */
	private void initGridFilters() {
		List<DatatableFilter> filters = new ArrayList<>();

		// Reads from the grid rather than the field, so it relies on setInput having already run
		// on the UI thread.
		List<UserRecord> users = grid.getAllRecords();

		List<String> licenses = new ArrayList<>();
		List<String> depts = new ArrayList<>();
		List<String> divisions = new ArrayList<>();
		List<String> profiles = new ArrayList<>();

		for (UserRecord rec : users) {
			licenses.add(rec.getLicense());
			divisions.add(rec.getDivision());
			depts.add(rec.getDepartment());
			profiles.add(rec.getProfileName());
		}
		List<String> cleanedupLicenses = cleanUp(licenses);
		if (!cleanedupLicenses.isEmpty()) {
			DatatableFilter filter = new DatatableFilter().setName("License");
			filters.add(filter);
			for (String value : cleanedupLicenses) {
				DatatableFilter child = new DatatableFilter().setName(value);
				child.setItems(Dtils.listOf(new DatatableFilterItem("License", FilterOperator.equals, value)));
				filter.add(child);
			}
		}
		List<String> cleanUpProfiles = cleanUp(profiles);
		if (!cleanUpProfiles.isEmpty()) {
			DatatableFilter filter = new DatatableFilter().setName("Profile");
			filters.add(filter);
			for (String value : cleanUpProfiles) {
				DatatableFilter child = new DatatableFilter().setName(value);
				child.setItems(Dtils.listOf(new DatatableFilterItem("Profile", FilterOperator.equals, value)));
				filter.add(child);
			}
		}

		List<String> cleanUpDepts = cleanUp(depts);
		if (!cleanUpDepts.isEmpty()) {
			DatatableFilter filter = new DatatableFilter().setName("Dept");
			filters.add(filter);
			for (String value : cleanUpDepts) {
				DatatableFilter child = new DatatableFilter().setName(value);
				child.setItems(Dtils.listOf(new DatatableFilterItem("Department", FilterOperator.equals, value)));
				filter.add(child);
			}
		}

		List<String> cleanupDivs = cleanUp(divisions);
		if (!cleanupDivs.isEmpty()) {
			DatatableFilter filter = new DatatableFilter().setName("Division");
			filters.add(filter);
			for (String value : cleanupDivs) {
				DatatableFilter child = new DatatableFilter().setName(value);
				child.setItems(Dtils.listOf(new DatatableFilterItem("Division", FilterOperator.equals, value)));
				filter.add(child);
			}
		}

		// Swaps the contents of the shared list rather than the list itself, so any holder of the
		// field's list sees the new filters.
		this.filters.clear();
		this.filters.addAll(filters);
	}

	/**
	 * Drops values that Dtils.isNotBlank rejects, removes duplicates and sorts: ["B","A","B"]
	 * becomes ["A","B"]. Used for every filter column, not only licenses.
	 */
	private List<String> cleanUp(List<String> licenses) {
		return licenses.stream().filter(v -> Dtils.isNotBlank(v)).distinct().sorted().collect(Collectors.toList());
	}

	/**
	 * The flag picks both the wording (false gives "Unmask"/"Unmasking") and the value passed to
	 * the service. The call returns at once if the user declines the confirmation.
	 */
	private void setMaskUnmaskEmails(boolean enabled, List<String> selectedIds) {
		final String action = enabled ? "Mask" : "Unmask";
		final String actioning = enabled ? "Masking" : "Unmasking";

		if (!Utils.openQuestion(action + " Users",
				"Are you sure you want to " + action + " " + selectedIds.size() + " User's Email?")) return;

		conn.runInJob((actioning) + " " + selectedIds.size() + " Users...", monitor -> {
			try {
				List<SfdcRecord> userRecords = service.setMaskUnmaskEmails(enabled, selectedIds, monitor);
				// Only errored results are reported. Each becomes a "first last (username):
				// errors" line, and the lines are joined with newlines into one dialog.
				List<SfdcRecord> errorRecords = userRecords.stream().filter(rec -> rec.isErrored())
						.collect(Collectors.toList());
				if (!errorRecords.isEmpty()) {
					String users = errorRecords.stream()
							.map(rec -> getUserDisplayLabel(service.getUser(rec.getId(), monitor)) + ": "
									+ rec.getErrors())
							.collect(Collectors.joining("\n"));
					Utils.showError("Error Saving Records", "Processing failed for following users.\n\n" + users);
				} else {
					Utils.setStatusInfo(selectedIds.size() + " Users updated successfully");
				}
			} catch (Exception e) {
				Utils.handleException(e);
			}

			// Runs after both success and failure, so the grid repaints whatever state the cached
			// records now hold.
			Utils.syncExec(() -> grid.refresh());
		});

	}

	private void resetPassword(List<String> selectedIds) {
		// Keeps only users whose cached record is active. This runs on the calling thread, with a
		// NullProgressMonitor, before any confirmation. For example, with 5 selected and 3 active,
		// the question says 3 Users and the job's task has 3 units.
		List<String> activeUserIds = selectedIds.stream()
				.filter(id -> service.getUser(id, new NullProgressMonitor()).getActive()).collect(Collectors.toList());
		if (activeUserIds.isEmpty()) {
			Utils.showError("No Active Users",
					"There are no active users in the selected list. Password can be reset only for active users.");
			return;
		}
		if (!Utils.openQuestion("Reset Password",
				"Are you sure you want to reset password of " + activeUserIds.size() + " Users?")) return;

		String status = "Resetting passwords of " + activeUserIds.size() + " Users...";
		conn.runInJob(status, monitor -> {
			monitor.beginTask(status, activeUserIds.size());

			List<String> errors = new ArrayList<>();
			activeUserIds.forEach(id -> {
				// Returning from the lambda skips only this id, but every later id sees the same
				// cancel flag, so the rest are skipped too.
				if (monitor.isCanceled()) return;
				// Counted before the reset attempt, so failed resets still advance the progress
				// bar.
				monitor.worked(1);

				try {
					conn.resetPassword(id, true);
				} catch (Exception e) {
					errors.add(Utils.getDisplayLabel(service.getUser(id, monitor)) + ": " + e.getMessage());
				}
			});

			if (!errors.isEmpty()) {
				Utils.showError("Error Saving Records",
						"Processing failed for following users.\n\n" + Dtils.join(errors, "\n"));
			} else {
				Utils.setStatusInfo(activeUserIds.size() + " User's password reset successfully");
			}
		});
	}

	/**
	 * Confirms, then runs the status change in a job and reports per-user failures the same way as
	 * the email action.
	 */
	private void setActive(boolean enabled, List<String> selectedIds) {
		final String action = enabled ? "Activate" : "Inactivate";
		if (!Utils.openQuestion(action + " Users",
				"Are you sure you want to " + action + " " + selectedIds.size() + " Users?")) return;

		conn.runInJob(enabled ? ("Activating " + selectedIds.size() + " Users...")
				: ("Inactivating " + selectedIds.size() + " Users..."), monitor -> {
					try {
						List<SfdcRecord> userRecords = service.setActive(enabled, selectedIds, monitor);
						List<SfdcRecord> errorRecords = new ArrayList<>();
						userRecords.stream().forEach(rec -> {
							if (rec.isErrored()) {
								errorRecords.add(rec);
							} else {
								// Updates the cached record for each successful result, so the
								// refreshed grid shows the new active state without another
								// search.
								UserRecord userRec = service.getUser(rec.getId(), monitor);
								userRec.updateField("isactive", enabled);
							}
						});

						if (!errorRecords.isEmpty()) {
							String users = errorRecords.stream()
									.map(rec -> getUserDisplayLabel(service.getUser(rec.getId(), monitor)) + ": "
											+ rec.getErrors())
									.collect(Collectors.joining("\n"));
							Utils.showError("Error Saving Records", "Processing failed for following users.\n\n" + users);
						} else {
							Utils.setStatusInfo(selectedIds.size() + " Users updated successfully");
						}
					} catch (Exception e) {
						Utils.handleException(e);
					}

					Utils.syncExec(() -> grid.refresh());
				});
	}

	/**
	 * Same confirm, job and report flow for a login-related field. Errored records are mapped back
	 * to users through their UserId value, not their own id.
	 */
	private void setUserLoginField(String action, String actioning, String field, boolean enabled,
			List<String> selectedIds) {
		if (!Utils.openQuestion(action + " Users",
				"Are you sure you want to " + action + " " + selectedIds.size() + " Users?")) return;

		conn.runInJob((actioning) + " " + selectedIds.size() + " Users...", monitor -> {
			try {
				List<SfdcRecord> userRecords = service.setUserLoginField(field, enabled, selectedIds, monitor);
				List<SfdcRecord> errorRecords = new ArrayList<>();
				userRecords.stream().forEach(rec -> {
					if (rec.isErrored()) { errorRecords.add(rec); }
				});

				if (!errorRecords.isEmpty()) {
					String users = errorRecords
							.stream()
							.map(rec -> getUserDisplayLabel(service.getUser(rec.getString("UserId"), monitor))
									+ ": " + rec.getErrors())
							.collect(Collectors.joining("\n"));
					Utils.showError("Error Saving Records", "Processing failed for following users.\n\n" + users);
				} else {
					Utils.setStatusInfo(selectedIds.size() + " Users updated successfully");
				}
			} catch (Exception e) {
				Utils.handleException(e);
			}

			Utils.syncExec(() -> grid.refresh());
		});
	}

	/**
	 * Builds "first last (username)" from the record's raw values, used to name users in error
	 * messages.
	 */
	private String getUserDisplayLabel(UserRecord rec) {
		return rec.getString("firstname") + " " + rec.getString("lastname") + " (" + rec.getString("username") + ")";
	}

	/**
	 * The search button opens the criteria dialog, refresh reruns the last search, and the text
	 * box filters rows already loaded. The status area added last receives the grid's status
	 * messages.
	 */
	private void createToolBar(Composite cmpServer) {
		tb = new RfeToolBar(cmpServer);

		tb.buttonSearch("", () -> openSearchDialog());

		tb.buttonRefresh(() -> refresh(true));

		tb.separator();

		tb.addSearch("default", "Search in Grid", "Search in Grid", e -> {
			// Typing during a search is ignored because the grid is being disposed and recreated.
			if (refreshing) return;
			filterData();
		});

		tb.addSearchCols(val -> grid.setSearchCols(val));

		tb.separator();
		tb.addMenu("Options", "icons2/gearPlain.png", mgr -> {
			mgr.add("Manage Preview Fields", null, () -> managePreviewFields());
		});
		tb.separator();

		tb.addStatus(null);
	}

	private void openSearchDialog() {
		// Passes the current request so the dialog can start from the previous criteria.
		UserSearchCriteriaDialog dialog = new UserSearchCriteriaDialog(Utils.getMainShell(), req,
				new UserSearchCriteriaOptions().setLoginHistory(false).setSettingsKey("UserSearchCriteriaUserMgmt")
						.setDialogTitle("User Search Criteria").setDialogMessage(""));

		// Cancelling keeps the old criteria and skips the search.
		if (!Utils.isOk(dialog.open())) return;

		req = dialog.getRequest();

		refresh(true);
	}

	private void managePreviewFields() {
		// Re-searches only when the manager reports a change, so the grid is rebuilt with the new
		// preview-field columns.
		if (ActionsManager.instance.manageRecordPreviewFields()) {
			refresh(true);
		}
	}

	/**
	 * Lets the user pick extra User fields from the object's field list, starting from the current
	 * preferred fields, and saves their names as CSV under the service's settings key.
	 */
	@SuppressWarnings("unused")
	private void handleFieldsFilter() {
		SobjectDetails user = conn.getSobjectInProgress("User");

		List<SobjectField> fields = service.getUserPreferredFields();

		ListSelectionOptions<SobjectField> options = new ListSelectionOptions<SobjectField>();
		options.setAvailableItems(user.getFields()).setSelectedItems(fields).setEmptyIsOk(true);
		ListSelectionDialog2<SobjectField> dialog = new ListSelectionDialog2<SobjectField>(Utils.getMainShell(),
				"Select Additional Fields", "Select additional fields to be shown in user grid", options);

		if (!Utils.isOk(dialog.open())) return;

		fields = dialog.getSelection();
		SettingsService.INSTANCE.setString(service.getFieldsSettingsKey(),
				Dtils.toCsv(fields.stream().map(fld -> fld.getName()).collect(Collectors.toList())));
	}

	/**
	 * Tree mode converts the flat search results into the manager tree before handing them over.
	 * The second syncExec re-applies the toolbar query, so text already typed still filters the
	 * new grid.
	 */
	private void setInput() {
		Utils.syncExec(() -> {
			if (showAsTree) {
				grid.setInput(service.getUsersTree(users, new NullProgressMonitor()));
			} else {
				grid.setInput(users);
			}
		});

		Utils.syncExec(this::filterData);
	}

	private void updateLayout() {
		layout();
	}

	/**
	 * Guards against running twice and against a missing request. It then disposes the grid, shows
	 * a progress widget, and searches in a job. The boolean argument is not read.
	 */
	private void refresh(boolean forceRefresh) {
		if (refreshing) return;
		if (req == null) {
			tb.setStatusError("Please enter User search criteria");
			return;
		}

		refreshing = true;

		Utils.dispose(grid);
		updateLayout();

		createExecutingWidget("Searching Users...");
		conn.runInJob("Searching Users...", monitor -> {
			try {
				users = service.searchUsers(req, monitor);
				// Grid building and input must happen on the UI thread. initGridFilters then runs
				// back on the job thread after syncExec returns.
				Utils.syncExec(() -> {
					createGrid();
					updateLayout();
					setInput();
				});
				initGridFilters();

			} catch (Exception e) {
				Utils.handleException(e);
				// On failure only the status text is cleared. The grid was already disposed above,
				// so the area stays empty until the next successful search.
				Utils.syncExec(() -> tb.setStatus(""));
				return;
			} finally {
				refreshing = false;

				disposeExecutingWidget();
			}

		});
	}

	private void filterData() {
		// Pushes the toolbar's current text into the grid as a row search. Needs both the toolbar
		// and the grid to exist.
		grid.setSearchRows(tb.getSearchQuery());
	}

	private void disposeExecutingWidget() {
		Utils.dispose(exeWidget);

		// Layout goes through Utils.syncExec because this is also called from the search job's
		// finally block, off the UI thread.
		Utils.syncExec(this::layout);
	}

	/**
	 * Replaces any previous progress widget, mirrors the message in the toolbar status, and lays
	 * out at once because it runs on the UI thread.
	 */
	private void createExecutingWidget(String status) {
		disposeExecutingWidget();
		tb.setStatus(status);
		exeWidget = new ExecutingWidget(this, status, null);

		layout();
	}
}
