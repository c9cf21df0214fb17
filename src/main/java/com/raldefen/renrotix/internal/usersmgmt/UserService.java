/*
 * Caches the users of one connection and runs the user-management actions built on that cache.
 * Loaded users live in `users`, and id, username, alias, login and role lookups are built lazily
 * from it. `clearCache` drops all of these, while `searchUsers` and `refreshUsers` reload or merge
 * users and reset the manager tree. Bulk edits send User or UserLogin updates in batches of 200
 * and patch cached records only for rows that saved without error. Access reports join
 * permission-set assignments to users through a UsersModel. CSV import runs in order: header
 * checks, row filling, row validation, a save pass, a manager pass, then writing the file back and
 * refreshing the saved users.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.csveditor.CsvContent;
import com.raldefen.renrotix.internal.editor.csveditor.CsvReader;
import com.raldefen.renrotix.internal.editor.csveditor.CsvRecord;
import com.raldefen.renrotix.internal.editor.csveditor.CsvWriter;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.recordpreview.RecordPreviewService;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;
import com.raldefen.renrotix.internal.usersmgmt.model.UserFieldAccess;
import com.raldefen.renrotix.internal.usersmgmt.model.UserFieldAccessEntry;
import com.raldefen.renrotix.internal.usersmgmt.model.UserObjectAccess;
import com.raldefen.renrotix.internal.usersmgmt.model.UserObjectAccessEntry;
import com.raldefen.renrotix.internal.usersmgmt.model.UserPermissionAccess;
import com.raldefen.renrotix.internal.usersmgmt.model.UserRoleRecord;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSetupEntityAccess;
import com.raldefen.renrotix.internal.utils.MultiMap;
import com.raldefen.renrotix.internal.utils.Utils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Text;

public class UserService {
	/**
	 * Names used both as CSV column names in the import checks and as User field names on the
	 * update records built from those columns.
	 */
	private static final String fld_email = "email";
	private static final String fld_lastname = "lastname";
	private static final String fld_firstname = "firstname";
	private static final String fld_username = "username";
	private static final String fld_TimeZoneSidKey = "TimeZoneSidKey";
	private static final String fld_EmailEncodingKey = "EmailEncodingKey";
	private static final String fld_LanguageLocaleKey = "LanguageLocaleKey";
	private static final String fld_LocaleSidKey = "LocaleSidKey";
	private static final String fld_alias = "Alias";
	private static final String fld_profileid = "ProfileId";
	private static final String fld_userroleid = "UserRoleId";
	private static final String fld_managerid = "ManagerId";

	/**
	 * Base select list for every user SOQL query and SOSL returning clause. getUserPreviewFields
	 * appends preferred fields and removes duplicates ignoring case, so entries that repeat a
	 * constant in another case, such as "username" and fld_username, still appear only once.
	 */
	public static List<String> defaultUserFields = Dtils.listOf("id", "name", //
			"firstname", "lastname", fld_email, "username", //
			"isactive", "title", "phone", //
			"EmployeeNumber", "Division", "Department", //
			"managerid", "manager.name", //
			"profileid", "profile.name", "usertype", "profile.userlicense.name", //
			"userroleid", "userrole.name", //
			"createdbyid", "createdby.name", "createddate", //
			"lastmodifiedbyid", "lastmodifiedby.name", "lastmodifieddate", //
			"lastlogindate", "companyname", fld_alias //
	);

	private Connection conn;

	/**
	 * Case-insensitive index from id to record over the loaded users. Null means it is not built
	 * yet, and getUserByIdMap rebuilds it from the list on demand. searchUsers resets it after
	 * each load.
	 */
	private Map<String, UserRecord> userByIdMap;

	/**
	 * Static, so all service instances share it. searchUsers uses it in place of a query when it
	 * is non-null and no refresh is forced, and clearCache leaves it untouched.
	 */
	private static List<UserRecord> usersCache;

	/**
	 * Loaded users, sorted by name after each search load. It starts as an empty list rather than
	 * null, so searchUsers(false, ...), getUsers(String) and isCached treat a new service as
	 * already loaded until clearCache sets it to null.
	 */
	private List<UserRecord> users = new ArrayList<>();

	/**
	 * The searchUsers result filtered on isactive, computed once and kept until clearCache.
	 */
	private List<UserRecord> activeUsers;

	/**
	 * UserLogin rows keyed by UserId ignoring case, all loaded by one query in getUserLogins.
	 */
	private Map<String, SfdcRecord> userLoginsMap;

	/**
	 * Username index over loaded users, consulted when generating unique usernames during import.
	 */
	private Map<String, UserRecord> userByUsernameMap;

	/**
	 * Distinct non-blank license names of the loaded users, sorted ignoring case and kept until
	 * clearCache.
	 */
	private List<String> userLicenses;

	/**
	 * Root users of the manager hierarchy built from `users`. It is set to null on every refresh
	 * or search so that the next getUsersTree rebuilds it.
	 */
	private List<UserRecord> usersTree;

	/**
	 * Alias index over existing users, built on first use by isAliasTaken.
	 */
	private Map<String, UserRecord> userByAliasMap;

	/**
	 * Roles together with their assigned users, built lazily by getUserRoleState and discarded by
	 * clearCache or a forced getRoles.
	 */
	private UserRoleState userRoleState;

	/**
	 * Maps a setup entity type name (ignoring case) to a map of entity id to SetupEntity. An empty
	 * inner map marks a type that has no name field, so that type is never queried again.
	 */
	private Map<String, Map<String, SetupEntity>> setupEntitiesMap = Dtils.newMapIgnoreCase();

	/**
	 * Search box of the most recently opened picker. searchUsersForSelection reads it when the
	 * toolbar search button is pressed.
	 */
	private Text txtUserSearch;

	/**
	 * Options for the most recently opened picker, replaced on each openUsersPickerDialog call.
	 */
	private ListSelectionOptions<UserRecord> userSelectionOptions;

	/**
	 * The open picker dialog, kept so a search can push new items into it.
	 */
	private ListSelectionDialog2<UserRecord> userSelectionDialog;

	/**
	 * All queries and updates go through this single connection; the caches hold data for that
	 * connection only.
	 */
	public UserService(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Resets every derived cache so the next accessor queries again. `users` becomes null, so
	 * getUsers() returns null until getUsers(String) or searchUsers reloads the list.
	 */
	public void clearCache() {
		this.users = null;
		this.activeUsers = null;
		this.userLoginsMap = null;
		this.userByIdMap = null;
		this.userByUsernameMap = null;
		this.userLicenses = null;
		this.usersTree = null;
		this.userByAliasMap = null;
		this.userRoleState = null;
		this.setupEntitiesMap.clear();
	}

	/**
	 * Makes sure the given ids are loaded. Without an index, every requested id is refreshed.
	 * Otherwise only ids missing from the index are refreshed, or all of them when forceRefresh is
	 * set. For example, ids [a, b] with a cached and no force refresh only b; if nothing is
	 * missing, no query is made.
	 */
	public void initUsers(List<String> ids, boolean forceRefresh, IProgressMonitor monitor) {
		if (this.userByIdMap == null) {
			refreshUsers(ids, monitor);
		} else {
			List<String> usersNotFound = new ArrayList<>();
			ids.forEach(id -> {
				if (forceRefresh || !this.userByIdMap.containsKey(id)) {
					usersNotFound.add(id);
				}
			});

			if (!usersNotFound.isEmpty()) {
				refreshUsers(usersNotFound, monitor);
			}
		}
	}

	/**
	 * Loads the id if it is not indexed, then reads it from the index. The result is null when the
	 * id is unknown to the org.
	 */
	public UserRecord getUser(String id, IProgressMonitor monitor) {
		initUsers(Dtils.listOf(id), false, monitor);
		return getUserByIdMap(monitor).get(id);
	}

	/**
	 * Builds the index if needed and reads from it directly. Unlike getUser, it never queries for
	 * a missing id, which is why refreshUsers can call it while merging without recursing.
	 */
	private UserRecord getUserInternal(String id) {
		if (this.userByIdMap == null) {
			getUserByIdMap(new NullProgressMonitor());
		}
		return this.userByIdMap.get(id);
	}

	/**
	 * getUserByIdMap never reads its monitor argument, so passing null here has no effect. No
	 * query is made for an unknown id, which returns null.
	 */
	public UserRecord getUserOrNull(String id) {
		return getUserByIdMap(null).get(id);
	}

	/**
	 * Builds the case-insensitive index lazily from the current list, treating a null list as
	 * empty and skipping records without an id. After a search resets it, it is rebuilt from the
	 * new list; addUser puts later arrivals into it directly.
	 */
	private Map<String, UserRecord> getUserByIdMap(IProgressMonitor monitor) {
		if (this.userByIdMap == null) {
			List<UserRecord> users = getUsers() == null ? new ArrayList<>() : getUsers();
			Map<String, UserRecord> userByIdMap = Dtils.newMapIgnoreCase();
			for (UserRecord rec : users) {
				if (rec.getId() != null)
					userByIdMap.put(rec.getId(), rec);
			}
			System.out.println("");
			this.userByIdMap = userByIdMap;
		}

		return this.userByIdMap;
	}

	/**
	 * Runs the refresh below inside a progress dialog with an unknown-length monitor.
	 */
	public List<UserRecord> refreshUsers(List<String> userIds) {
		return Utils.callInProgressDialog("Refreshing " + userIds.size() + " Users...", IProgressMonitor.UNKNOWN,
				monitor -> refreshUsers(userIds, monitor));
	}

	/**
	 * Queries the given ids and merges them into the cache. A known user gets its values replaced
	 * in place, so references already held by views see the new values. An unknown user is
	 * appended to the list and indexed.
	 */
	public List<UserRecord> refreshUsers(List<String> userIds, IProgressMonitor monitor) {
		List<UserRecord> refreshedUsers = queryUsers(null, userIds, monitor);

		refreshedUsers.forEach(user -> {
			UserRecord oldUser = getUserInternal(user.getId());
			if (oldUser == null) {
				addUser(user);
			} else {
				oldUser.setValues(user.getValues());
			}
		});

		// Manager links may have changed, so the tree is dropped and rebuilt on the next
		// getUsersTree call.
		this.usersTree = null;

		// Listeners are told which connection's users changed, after the cache has already been
		// updated.
		EventService.instance.publish(Events.Users_Refreshed, conn);

		return refreshedUsers;
	}

	/**
	 * Appends to the list only when a list is loaded, but always indexes the user. After
	 * clearCache, a refreshed user can therefore be found by id without being in `users`.
	 */
	private void addUser(UserRecord user) {
		if (users != null) {
			users.add(user);
		}
		getUserByIdMap(new NullProgressMonitor()).put(user.getId(), user);
	}

	/**
	 * Orders users by display name ignoring case. searchUsers calls it right after each load.
	 */
	private void sortUsers() {
		users.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getName(), o2.getName()));
	}

	/**
	 * Chooses between two lookups. With ids, it runs a SOQL select by id over all rows. Otherwise
	 * it runs a SOSL find over the text, returning users with the preview fields and reading only
	 * the first result group. A blank text with no ids raises BusinessException.
	 */
	private List<UserRecord> queryUsers(String query, List<String> userIds, IProgressMonitor monitor) {
		if (Dtils.isNotBlank(userIds)) {
			return conn.executeSoqlAllRows(buildUserSoql(userIds), monitor).getRecords().stream()//
					.map(rec -> (UserRecord) rec)//
					.collect(Collectors.toList());
		} else if (Dtils.isBlank(query)) {
			throw new BusinessException("User search query cannot be blank!");
		} else {
			SoslQueryState state = conn.executeSosl("find {" + query + "} returning user ("
					+ Dtils.join(getUserPreviewFields(), ",") + ")", monitor);
			return state.getResults().get(0).getRecords().stream().map(it -> (UserRecord) it).collect(Collectors.toList());
		}
	}

	/**
	 * Loads the default population: users that are active or were modified in the last 7 days,
	 * using buildUserSoql with no ids.
	 */
	private List<UserRecord> queryDefaultUsers(IProgressMonitor monitor) {
		return conn.executeSoqlAllRows(buildUserSoql((List<String>) null), monitor).getRecords().stream()//
				.map(rec -> (UserRecord) rec)//
				.collect(Collectors.toList());
	}

	/**
	 * Returns the live cached list itself, which may be null after clearCache. Callers share it
	 * and see later refreshes append to it.
	 */
	public List<UserRecord> getUsers() {
		return users;
	}

	/**
	 * The search text is read before the background job starts. The job runs a forced search and
	 * then hands the new list to the dialog through syncExec, because SWT widgets may only be
	 * touched on the UI thread.
	 */
	private void searchUsersForSelection() {
		String query = txtUserSearch.getText();
		Utils.runInProgressDialog("Searching for Users....", IProgressMonitor.UNKNOWN, monitor -> {
			searchUsers(true, query, monitor);
			Utils.syncExec(() -> userSelectionDialog.setAvailableItems(users));
		});
	}

	/**
	 * Builds an OR of contains-style like clauses, one per comma-separated value. For example,
	 * field title with value "Sales, O'Neil" gives ((title like '%Sales%') or (title like
	 * '%O\'Neil%')). Backslashes are doubled before quotes are escaped, so the backslash added for
	 * a quote is not doubled again.
	 */
	private String getPredicate(String field, String value) {
		// escape user input before placing it into the soql literal
		return "(" + Arrays.asList(value.split(",")).stream()//
				.map(it -> "(" + field + " like '%" + it.trim().replace("\\", "\\\\").replace("'", "\\'") + "%'" + ")")//
				.collect(Collectors.joining(" or ")) + ")";
	}

	/**
	 * With ids, selects those rows through an in list; ids [a, b] give where id in ('a', 'b').
	 * With null or empty ids, selects active users plus any modified in the last 7 days.
	 */
	private String buildUserSoql(List<String> userIds) {
		String soql = "select " + Dtils.join(getUserPreviewFields(), ", ") + " from user";
		if (userIds != null && !userIds.isEmpty()) {
			soql += " where id in " + Dtils.join(userIds, "('", "', '", "')");
		} else {
			soql += " where IsActive = true or LastModifiedDate = last_n_days:7";
		}
		return soql;
	}

	/**
	 * All criteria blank yields an empty string, which searchUsers treats as "no search".
	 * Otherwise each filled criterion becomes a predicate and the predicates are ANDed, so a user
	 * must match every filled field but only one comma-separated value per field. For example,
	 * email "a" with title "x,y" gives where ((email like '%a%')) and ((title like '%x%') or
	 * (title like '%y%')).
	 */
	private String buildUserSoql(UserSearchCriteriaReq req) {
		if (Dtils.isBlank(req.userUsername) && Dtils.isBlank(req.userProfile) && Dtils.isBlank(req.userName)
				&& Dtils.isBlank(req.userEmail) && Dtils.isBlank(req.userDept) && Dtils.isBlank(req.userTitle)
				&& Dtils.isBlank(req.userManager) && Dtils.isBlank(req.userRole)) {
			return "";
		}
		List<String> predicates = new ArrayList<>();
		if (Dtils.isNotBlank(req.userEmail)) {
			predicates.add(getPredicate(fld_email, req.userEmail));
		}

		if (Dtils.isNotBlank(req.userName)) {
			predicates.add(getPredicate("name", req.userName));
		}

		if (Dtils.isNotBlank(req.userUsername)) {
			predicates.add(getPredicate(fld_username, req.userUsername));
		}

		if (Dtils.isNotBlank(req.userProfile)) {
			predicates.add(getPredicate("profile.name", req.userProfile));
		}

		if (Dtils.isNotBlank(req.userRole)) {
			predicates.add(getPredicate("userrole.name", req.userRole));
		}

		if (Dtils.isNotBlank(req.userDept)) {
			predicates.add(getPredicate("department", req.userDept));
		}

		if (Dtils.isNotBlank(req.userTitle)) {
			predicates.add(getPredicate("title", req.userTitle));
		}

		if (Dtils.isNotBlank(req.userManager)) {
			predicates.add(getPredicate("manager.name", req.userManager));
		}

		// Uses the same preview field list as the cached loads, so search results have the same
		// columns as cached users.
		String soql = "select " + Dtils.join(getUserPreviewFields(), ", ") + " from user where "
				+ Dtils.join(predicates, " and ");
		return soql;
	}

	/**
	 * Runs the criteria query without touching the cache; the results are not merged into `users`
	 * or the id index. Blank criteria return an empty list without making a call.
	 */
	public List<UserRecord> searchUsers(UserSearchCriteriaReq req, IProgressMonitor monitor) {
		String soql = buildUserSoql(req);
		if (Dtils.isBlank(soql)) {
			return Dtils.emptyList();
		}
		return conn.executeSoqlAllRows(soql, monitor).getRecords().stream()//
				.map(it -> (UserRecord) it)//
				.collect(Collectors.toList());

	}

	/**
	 * Reloads only when nothing is loaded or a refresh is forced. Without force, a static cache is
	 * used if present, and otherwise a blank text loads the default population. Every other case
	 * runs the SOSL text search, so a forced call with a blank query raises BusinessException.
	 */
	public List<UserRecord> searchUsers(boolean forceRefresh, String query, IProgressMonitor monitor) {
		if (users == null || forceRefresh) {
			users = (!forceRefresh && usersCache != null) ? usersCache
					: (!forceRefresh && Dtils.isBlank(query)) ? queryDefaultUsers(monitor) : queryUsers(query, null, monitor);
			// Sorting before the tree is rebuilt means tree roots come out in name order, because
			// getUsersTree walks the list in order. The id index is dropped so it is rebuilt from
			// the new list.
			sortUsers();
			this.userByIdMap = null;
			this.usersTree = null;
			getUsersTree(monitor);
		}

		return users;
	}

	/**
	 * Default fields followed by the names of the preferred record-preview fields.
	 */
	private List<String> getUserPreviewFields() {
		List<String> fields = Dtils.listOf(defaultUserFields);

		fields.addAll(getUserPreferredFields().stream()//
				.map(fld -> fld.getName())//
				.collect(Collectors.toList()));

		// The dedupe ignores case, so a preferred field already among the defaults, such as Title
		// against "title", is selected only once and the query has no duplicate columns.
		fields = Dtils.dedupeIgnoreCase(fields);
		return fields;
	}

	/**
	 * Collects distinct non-blank licenses of the loaded users in a TreeSet, then sorts them again
	 * ignoring case, because the set orders case-sensitively. For example, "b" and "A" end up as
	 * A, b.
	 */
	public List<String> getUserLicenses() {
		if (userLicenses == null) {
			Set<String> licenses = new TreeSet<>();

			getUsers()//
					.stream()//
					.filter(user -> Dtils.isNotBlank(user.getLicense()))//
					.forEach(user -> licenses.add(user.getLicense()));

			// The result is computed from the list loaded at the first call and kept until
			// clearCache.
			userLicenses = Dtils.listOf(licenses)//
					.stream()//
					.sorted(Dtils::compareStringsIgnoreCase)//
					.collect(Collectors.toList());
		}
		return userLicenses;
	}

	/**
	 * Progress-dialog wrapper around getActiveUsers(query, monitor).
	 */
	public List<UserRecord> getActiveUsers(String query) {
		return Utils.callInProgressDialog("Fetching Users...", IProgressMonitor.UNKNOWN,
				(monitor) -> getActiveUsers(query, monitor));
	}

	/**
	 * Returns the loaded list, searching only when none is loaded. The query text matters only in
	 * that case, and a null or blank one loads the default population.
	 */
	public List<UserRecord> getUsers(String query) {
		if (this.users == null) {
			return Utils.callInProgressDialog("Fetching Users...", IProgressMonitor.UNKNOWN,
					(monitor) -> searchUsers(false, query, monitor));
		}
		return users;
	}

	/**
	 * Cached after the first call, so a later call with different query text returns the same list
	 * until clearCache.
	 */
	public List<UserRecord> getActiveUsers(String query, IProgressMonitor monitor) {
		if (activeUsers == null) {
			activeUsers = searchUsers(false, query, monitor).stream()//
					.filter(user -> user.getBoolean("isactive"))//
					.collect(Collectors.toList());
		}
		return activeUsers;
	}

	/**
	 * Builds one update per id that sets only IsActive, and sends them in update calls of 200. The
	 * same record objects are returned so callers can inspect them after the calls. Cached
	 * UserRecords are not changed here.
	 */
	public List<SfdcRecord> setActive(boolean enabled, List<String> ids, IProgressMonitor monitor) {
		List<SfdcRecord> userRecords = ids//
				.stream()//
				.map(id -> new SfdcRecord().setId(id).updateField("IsActive", enabled))//
				.collect(Collectors.toList());

		// Guava partition yields consecutive sublists, the last one shorter; for example, 450 ids
		// are sent as 200, 200 and 50.
		Lists.partition(userRecords, 200).forEach(batch -> {
			conn.updateRecords(new SfdcRecordSet()//
					.setSobject(conn.getSobject("User", monitor))//
					.setRecords(batch), monitor);
		});
		return userRecords;
	}

	/**
	 * Sets a boolean UserLogin field for each user that has a cached login row, silently skipping
	 * users without one. UserId is stored on every update record so each saved row can be matched
	 * back to its cached login afterwards.
	 */
	public List<SfdcRecord> setUserLoginField(String field, boolean enabled, List<String> userIds,
			IProgressMonitor monitor) {
		List<SfdcRecord> toBeUpdated = new ArrayList<>();

		userIds.forEach(userId -> {
			// The first call loads every UserLogin row of the org; later calls read from the map.
			SfdcRecord login = getUserLogin(userId);
			if (login != null) {
				toBeUpdated.add(new SfdcRecord()//
						.updateField(field, enabled)//
						.setField("UserId", userId)//
						.setId(login.getId()));
			}
		});

		if (!toBeUpdated.isEmpty()) {
			Lists.partition(toBeUpdated, 200).forEach(batch -> {
				conn.updateRecords(new SfdcRecordSet()//
						.setSobject(conn.getSobject("UserLogin", monitor))//
						.setRecords(batch), monitor);
			});

			// update the cached logins for the successfully saved records
			toBeUpdated.stream().filter(rec -> !rec.isErrored()).forEach(rec -> {
				// The update record is a new object, not the cached login, so the cached row is
				// found again through the stored UserId.
				SfdcRecord login = getUserLogin(rec.getString("UserId"));
				if (login != null) {
					login.setField(field, enabled);
				}
			});
		}

		return toBeUpdated;
	}

	/**
	 * Opens the record view path for each id through the connection, making one call per id.
	 */
	public void viewInSalesforce(List<String> selectedIds) {
		selectedIds.forEach(id -> {
			conn.openSalesforcePath("/" + id + "?isUserEntityOverride=1&noredirect=1");
		});

	}

	/**
	 * Same as viewInSalesforce but opens the edit path, which is the record path followed by /e.
	 */
	public void editInSalesforce(List<String> selectedIds) {
		selectedIds.forEach(id -> {
			conn.openSalesforcePath("/" + id + "/e?isUserEntityOverride=1&noredirect=1");
		});

	}

	/**
	 * Reads from the login map, loading all UserLogin rows on first use. The result is null for a
	 * user that has no login row.
	 */
	public SfdcRecord getUserLogin(String id) {
		return getUserLogins(false, new NullProgressMonitor()).get(id);
	}

	/**
	 * Queries every UserLogin row once and indexes the rows by UserId ignoring case; userInit
	 * forces a reload.
	 */
	public Map<String, SfdcRecord> getUserLogins(boolean userInit, IProgressMonitor monitor) {
		if (this.userLoginsMap == null || userInit) {
			List<SfdcRecord> userLogins = conn
					.executeSoqlAllRows("select IsFrozen, IsPasswordLocked, UserId, Id from UserLogin", monitor)
					.getRecords();
			userLoginsMap = Dtils.newMapIgnoreCase();
			for (SfdcRecord rec : userLogins) {
				// If two rows share a UserId, the row read later replaces the earlier one.
				userLoginsMap.put(rec.getString("UserId"), rec);
			}
		}
		return userLoginsMap;
	}

	/**
	 * For each id, loads the user (querying if it is not cached), converts its email, and builds
	 * an update of Email alone. The updates are sent in batches of 200, and the new value is then
	 * copied into cached users for rows without error.
	 */
	public List<SfdcRecord> setMaskUnmaskEmails(boolean mask, List<String> selectedIds, IProgressMonitor monitor) {
		List<SfdcRecord> newRecords = selectedIds//
				.stream()//
				.map(id -> {
					SfdcRecord rec = new SfdcRecord();
					UserRecord urec = getUser(id, monitor);
					String email = urec.getString(fld_email);
					email = maskUnmask(email, mask);
					rec.updateField("Email", email);
					rec.setId(urec.getId());
					return rec;
				})//
				.collect(Collectors.toList());

		// Batching matches setActive: groups of at most 200 records per update call.
		Lists.partition(newRecords, 200).forEach(batch -> {
			conn.updateRecords(new SfdcRecordSet()//
					.setSobject(conn.getSobject("User", monitor))//
					.setRecords(batch), monitor);
		});

		// Failed rows keep their old cached email, so the cache matches what the server holds for
		// each row.
		newRecords.stream().filter(rec -> !rec.isErrored()).forEach(rec -> {
			UserRecord urec = getUser(rec.getId(), monitor);
			urec.setField("Email", rec.getString("Email"));
		});

		return newRecords;
	}

	private String maskUnmask(String email, boolean mask) {
		while (true) {
			if (mask) {
				if (email.endsWith("@example.com")) {
					return email;
				} else {
					email = StringUtils.replace(email, "@", "=");
					email = email += "@example.com";
				}
			} else {
				if (email.endsWith("@example.com")) {
					email = StringUtils.removeEnd(email, "@example.com");
					email = StringUtils.replace(email, "=", "@");
				} else {
					return email;
				}
			}
		}
	}

	/**
	 * Resolves a setup entity by type name and id from a per-type cache filled by one query per
	 * type. The query selects id and the name field, plus the namespace and label fields when the
	 * type defines them.
	 */
	public SetupEntity getSetupEntity(String type, String id, IProgressMonitor monitor) {
		Map<String, SetupEntity> entities = this.setupEntitiesMap.get(type);

		if (entities == null) {
			entities = Dtils.newMapIgnoreCase();
			Map<String, SetupEntity> lentities = Dtils.newMapIgnoreCase();
			// The type string must match a SetupEntityType constant name exactly; otherwise
			// valueOf throws IllegalArgumentException before anything is cached.
			SetupEntityType entityType = SetupEntityType.valueOf(type);
			if (Dtils.isNotBlank(entityType.getNameField())) {
				String soql = "select id, " + entityType.getNameField();

				if (Dtils.isNotBlank(entityType.getNamespaceField()))
					soql += ", " + entityType.getNamespaceField();
				if (Dtils.isNotBlank(entityType.getLabelField())) {
					soql += ", " + entityType.getLabelField();
				}

				soql += " from " + type;

				conn.executeSoqlAllRows(soql, monitor).getRecords()//
						.stream()//
						.map(rec -> createSetupEntity(entityType, rec))//
						.forEach(ent -> {
							lentities.put(ent.getId(), ent);
						});
				entities = lentities;
			}

			// The map is cached even when empty, so a type without a name field is not looked up
			// again and every id of that type resolves to null.
			this.setupEntitiesMap.put(type, entities);
		}

		return entities.get(id);
	}

	/**
	 * Copies id and name, and also label and namespace only when the type defines those fields.
	 */
	private SetupEntity createSetupEntity(SetupEntityType type, SfdcRecord rec) {
		SetupEntity entity = new SetupEntity();
		entity.setId(rec.getId());
		entity.setName(rec.getString(type.getNameField()));
		entity.setType(type);

		if (Dtils.isNotBlank(type.getLabelField())) {
			entity.setLabel(rec.getString(type.getLabelField()));
		}

		if (Dtils.isNotBlank(type.getNamespaceField())) {
			entity.setNamespace(rec.getString(type.getNamespaceField()));
		}

		return entity;
	}

	/**
	 * Fetches the user's permission set assignments once and stores the matching prosets on the
	 * user. Assignments whose PermissionSetId is missing from the handler's map are dropped. An
	 * empty result is still cached, because an empty list is not null.
	 */
	public List<Proset> getUserProsets(UserRecord user, IProgressMonitor monitor) {
		if (user.getProsets() == null) {
			SoqlQueryState state = conn.executeSoqlAllRows(
					"select AssigneeId, PermissionSetId from PermissionSetAssignment where AssigneeId = '" //
							+ user.getId() + "'", //
					monitor);

			// Permission sets are matched through the handler's map keyed by their backing record
			// id, so only sets the handler already knows are returned.
			Map<String, Proset> map = conn.getProsetHandler().getProsetsByBackedIdMap();
			user.setProsets(state.getRecords().stream()//
					.map(rec -> map.get(rec.getString("PermissionSetId")))//
					.filter(Objects::nonNull)//
					.collect(Collectors.toList()));
		}

		return user.getProsets();
	}

	/**
	 * Finds setup entity access granted by permission sets assigned to the users, grouped by user,
	 * type and entity. Keys of the form userId-type-entityId collect every granting proset, so one
	 * entry lists all the sets that give a user the same entity.
	 */
	public List<UserSetupEntityAccess> getSetupEntityAccess(List<String> userIds, UsersModel userModel, IProgressMonitor monitor) {
		String soql = "select ParentId, SetupEntityId, SetupEntityType from SetupEntityAccess "//
				+ "where ParentId IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + Utils.getInClauseString(userIds) + ")";

		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
		MultiMap<String, Proset> prosetsMap = new MultiMap<>();

		state.getRecords().forEach(rec -> {
			// The users are taken from the model's assignment map for the parent set, not from the
			// query. A row whose set the model does not know contributes nothing.
			List<String> assignedUsers = userModel.getAssignedUsers(rec.getString("ParentId"));
			if (assignedUsers != null) {
				for (String userId : assignedUsers) {
					prosetsMap.put(userId + "-" + rec.getString("SetupEntityType") + "-" + rec.getString("SetupEntityId"),
							conn.getProsetHandler().getProsetsByBackedIdMap().get(rec.getString("ParentId")));
				}
			}
		});

		List<UserSetupEntityAccess> accessList = new ArrayList<>();
		prosetsMap.keySet().forEach(key -> {
			// Splitting on '-' into exactly three parts assumes that ids and type names contain no
			// '-'.
			String[] parts = StringUtils.split(key, "-");
			String userId = parts[0];
			String type = parts[1];
			String name = parts[2];

			UserSetupEntityAccess access = new UserSetupEntityAccess();
			access.setUserId(userId);
			// Each distinct type costs at most one query, inside getSetupEntity. Keys whose entity
			// cannot be resolved are dropped from the result.
			SetupEntity entity = getSetupEntity(type, name, monitor);
			if (entity != null) {
				access.setEntity(entity);
				access.setProsets(prosetsMap.get(key));
				accessList.add(access);
			}
		});

		return accessList;
	}

	/**
	 * Selects every system permission column of the permission sets assigned to the users. For
	 * each enabled permission, the set is added under a userId-perm key for every assigned user.
	 * The result has one entry per user and permission, listing all granting sets and sorted by
	 * permission label ignoring case.
	 */
	public List<UserPermissionAccess> getPermissionsAccess(List<String> userIds, UsersModel userModel) {
		return Utils.callInProgressDialog("Getting System Permission Details...", IProgressMonitor.UNKNOWN, monitor -> {
			String soql = "select Id, " + Dtils.toSpacedCsv(conn.getProsetHandler().getPermissionNames()) + " from PermissionSet "//
					+ "where Id IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + Utils.getInClauseString(userIds) + ")";

			SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
			MultiMap<String, Proset> prosetsMap = new MultiMap<>();

			state.getRecords().forEach(rec -> {
				conn.getProsetHandler().getPermissionNames().forEach(perm -> {
					// Each permission name is read as a boolean column of the selected row, so the
					// select list and this loop use the same handler list of names.
					boolean enabled = rec.getBoolean(perm);
					if (enabled) {
						List<String> assignedUsers = userModel.getAssignedUsers(rec.getString("Id"));
						if (assignedUsers != null) {
							for (String userAssgn : assignedUsers) {
								prosetsMap.put(userAssgn + "-" + perm, conn.getProsetHandler().getProsetsByBackedIdMap().get(rec.getString("Id")));
							}
						}
					}
				});
			});

			List<UserPermissionAccess> accessList = new ArrayList<>();
			prosetsMap.keySet().forEach(key -> {
				// Only the first '-' separates the user id, so permission names containing '-'
				// stay intact.
				String userId = StringUtils.substringBefore(key, "-");
				String perm = StringUtils.substringAfter(key, "-");

				UserPermissionAccess access = new UserPermissionAccess();
				access.setPermissionName(perm);
				access.setUserId(userId);
				access.setPermissionLabel(conn.getProsetHandler().getPermissionLabel(access.getPermissionName()));
				access.setProsets(prosetsMap.get(key));
				accessList.add(access);
			});

			accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getPermissionLabel(), o2.getPermissionLabel()));

			return accessList;

		});

	}

	/**
	 * Reads the object permissions of the users' assigned permission sets. Each row becomes one
	 * entry per assigned user, keyed by userId-SobjectType and holding six access flags and the
	 * granting set. Each result item gathers every entry for one user and object, is labelled from
	 * the sobject summary when one exists, and the list is sorted by object name ignoring case.
	 */
	public List<UserObjectAccess> getObjectAccess(List<String> userIds, UsersModel userModel) {
		return Utils.callInProgressDialog("Retrieving User Object Permissions...", IProgressMonitor.UNKNOWN, monitor -> {
			String soql = "select PermissionsCreate, PermissionsDelete, PermissionsModifyAllRecords, PermissionsEdit, ParentId, PermissionsViewAllRecords, "//
					+ "PermissionsRead, SobjectType from ObjectPermissions where ParentId IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in "
					+ Utils.getInClauseString(userIds) + ")";

			SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
			MultiMap<String, UserObjectAccessEntry> prosetsMap = new MultiMap<>();

			state.getRecords().forEach(rec -> {
				List<String> assignedUsers = userModel.getAssignedUsers(rec.getString("ParentId"));
				if (assignedUsers != null) {
					for (String userId : assignedUsers) {
						UserObjectAccessEntry entry = new UserObjectAccessEntry();
						entry.setAccess(ObjectAccessType.create, rec.getBoolean("PermissionsCreate"));
						entry.setAccess(ObjectAccessType.read, rec.getBoolean("PermissionsRead"));
						entry.setAccess(ObjectAccessType.update, rec.getBoolean("PermissionsEdit"));
						entry.setAccess(ObjectAccessType.delete, rec.getBoolean("PermissionsDelete"));
						entry.setAccess(ObjectAccessType.viewall, rec.getBoolean("PermissionsViewAllRecords"));
						entry.setAccess(ObjectAccessType.modifyall, rec.getBoolean("PermissionsModifyAllRecords"));
						// Proset lookup by permission set id; the result is null when the handler
						// does not know the set, and the entry still keeps its flags.
						entry.setProset(getProset(rec.getString("ParentId")));
						prosetsMap.put(userId + "-" + rec.getString("SobjectType"), entry);
					}
				}
			});

			List<UserObjectAccess> accessList = new ArrayList<>();
			prosetsMap.keySet().forEach(key -> {
				String userId = StringUtils.substringBefore(key, "-");
				String sobj = StringUtils.substringAfter(key, "-");

				UserObjectAccess access = new UserObjectAccess();
				access.setSobjectName(sobj);
				access.setUserId(userId);
				SobjectSummary sum = conn.getSobjectSummary(sobj);
				if (sum != null) {
					access.setSobjectLabel(sum.getLabel());
				}

				// All entries for the user and object are attached, so the caller can see which
				// set grants which flag.
				access.setAccess(prosetsMap.get(key));

				accessList.add(access);
			});

			accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getSobjectName(), o2.getSobjectName()));

			return accessList;

		});

	}

	/**
	 * Works like getObjectAccess, but for field permissions restricted to the given objects.
	 */
	public List<UserFieldAccess> getFieldAccess(List<String> userIds, List<String> objects, UsersModel userModel) {
		return Utils.callInProgressDialog("Retrieving User Field Permissions...", IProgressMonitor.UNKNOWN, monitor -> {
			String soql = "select PermissionsEdit, Field, ParentId, PermissionsRead, SobjectType from FieldPermissions "//
					+ "where ParentId IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + Utils.getInClauseString(userIds) + ")"//
					+ " and SobjectType in " + Utils.getInClauseString(objects);

			SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
			MultiMap<String, UserFieldAccessEntry> prosetsMap = new MultiMap<>();

			state.getRecords().forEach(rec -> {
				List<String> assignedUsers = userModel.getAssignedUsers(rec.getString("ParentId"));
				if (assignedUsers != null) {
					for (String userId : assignedUsers) {
						UserFieldAccessEntry entry = new UserFieldAccessEntry();
						entry.setRead(rec.getBoolean("PermissionsRead"));
						entry.setEdit(rec.getBoolean("PermissionsEdit"));
						entry.setProset(getProset(rec.getString("ParentId")));

						prosetsMap.put(userId + "-" + rec.getString("Field"), entry);
					}
				}
			});

			List<UserFieldAccess> accessList = new ArrayList<>();
			prosetsMap.keySet().forEach(key -> {
				String userId = StringUtils.substringBefore(key, "-");
				String sobjFld = StringUtils.substringAfter(key, "-");

				UserFieldAccess access = new UserFieldAccess();
				access.setUserId(userId);
				// Field values have the form object.field, so key u1-Account.Phone gives object
				// Account and field Phone.
				access.setSobjectName(StringUtils.substringBefore(sobjFld, "."));
				access.setFieldName(StringUtils.substringAfter(sobjFld, "."));

				SobjectSummary sum = conn.getSobjectSummary(access.getSobjectName());
				if (sum != null) {
					access.setSobjectLabel(sum.getLabel());
					// The describe is fetched for each key whose object has a summary. The field
					// label is set only when the describe knows the field; otherwise it stays
					// empty.
					SobjectDetails details = conn.getSobject(sum.getName(), monitor);
					if (details != null && details.isValidField(access.getFieldName())) {
						access.setFieldLabel(details.getField(access.getFieldName()).getLabel());
					}
				}

				access.setAccess(prosetsMap.get(key));

				accessList.add(access);
			});

			// The sort key is the object name directly followed by the field name, for example
			// AccountPhone for Account.Phone.
			accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getSobjectName() + o1.getFieldName(),
					o2.getSobjectName() + o2.getFieldName()));

			return accessList;

		});

	}

	/**
	 * Looks up a permission set by record id in the handler's map; unknown ids give null.
	 */
	private Proset getProset(String permissionId) {
		return conn.getProsetHandler().getProsetsByBackedIdMap().get(permissionId);
	}

	/**
	 * Builds, and caches on the user, a chain of manager names joined by " > ", nearest first. For
	 * example, a user reporting to B, who reports to C, gets "B > C".
	 */
	public String getReportingHierarchy(UserRecord user) {
		if (user.getReportingHierarchy() == null) {
			List<String> managers = new ArrayList<>();

			traverseManager(user, managers);

			user.setReportingHierarchy(Dtils.join(managers, " > "));
		}

		return user.getReportingHierarchy();
	}

	/**
	 * Adds the manager's name and then continues from the manager, which getUser may query for. It
	 * stops at a user with no manager, at a name already collected, or at a manager that cannot be
	 * loaded. The name check ends loops: for X reporting to A and A reporting to X, the chain is
	 * "A > X".
	 */
	private void traverseManager(UserRecord user, List<String> managers) {
		if (user != null && user.getManagerId() != null && !managers.contains(user.getManagerName())) {
			managers.add(user.getManagerName());
			UserRecord manager = getUser(user.getManagerId(), new NullProgressMonitor());
			// check if there is a self reportng loop
			if (manager != null && manager.getId() != user.getId()) {
				// Each step may query the manager individually through getUser when that manager
				// is not cached.
				traverseManager(manager, managers);
			}
		}
	}

	/**
	 * Progress-dialog wrapper that builds or returns the cached tree of the loaded users.
	 */
	public List<UserRecord> getUsersTree() {
		return Utils.callInProgressDialog("Building Users Tree...", IProgressMonitor.UNKNOWN, monitor -> getUsersTree(monitor));
	}

	/**
	 * Returns the cached tree, building it from the current list the first time. A refresh or
	 * search resets it.
	 */
	public List<UserRecord> getUsersTree(IProgressMonitor monitor) {
		if (usersTree == null) {
			usersTree = getUsersTree(users, monitor);
		}
		return usersTree;
	}

	public List<UserRecord> getUsersTree(List<UserRecord> users) {
		return Utils.callInProgressDialog("Building User Hierarchy...", IProgressMonitor.UNKNOWN, monitor -> getUsersTree(users, monitor));
	}

	/**
	 * Links each user to its manager within the given list and returns the roots: users with no
	 * manager, or whose manager is not in the list. Children are reset for every listed user
	 * first, so a rebuild does not duplicate them. Because the records are shared, building a tree
	 * for a sublist also rewires children on cached records.
	 */
	public List<UserRecord> getUsersTree(List<UserRecord> users, IProgressMonitor monitor) {

		List<UserRecord> usersTree = new ArrayList<>();

		Map<String, UserRecord> userByIdMap = Dtils.newMapIgnoreCase();

		// The whole list is indexed before any linking, so a manager that appears later in the
		// list is still found.
		for (UserRecord userRecord : users) {
			userByIdMap.put(userRecord.getId(), userRecord);
			userRecord.setChildren(new ArrayList<>());
		}

		users.stream().forEach(user -> {
			if (Dtils.isBlank(user.getManagerId())) {
				usersTree.add(user);
			} else {
				UserRecord manager = userByIdMap.get(user.getManagerId());
				if (manager != null) {
					manager.addChild(user);
				} else {
					usersTree.add(user);
				}

			}

		});

		// getCumulativeReportees is called on each root only after all links exist, so it sees the
		// complete subtree.
		usersTree.forEach(user -> user.getCumulativeReportees());

		return usersTree;

	}

	/**
	 * Runs the import in order: header checks, row filling, row validation, save, write-back,
	 * refresh. When validation fails, the row errors are written to the input file and nothing is
	 * saved. After saving, the same file receives ids and errors, and any row error ends the call
	 * with BusinessException after the successful rows have been refreshed.
	 */
	public void importUsers(File file, UserImportOptions options) {
		validateImportFile(file, options);

		CsvContent content = preProcessImportFile(file, options);

		// check is there any record
		if (content.getRecords().isEmpty()) {
			throw new BusinessException("There are no records in specified file!");
		}

		// init user import states requests
		UserImportState state = new UserImportState(conn.getProsetHandler().getProfiles(), getRoles(),
				getUsers(null), content);

		// validate all content;
		boolean validationSuccess = validateContent(content, state, options);
		if (!validationSuccess) {
			// write errors into input file
			CsvWriter.write(content, true, file);
			throw new BusinessException("Validation of import file failed. Errors are written into input file.");
		}

		// perform save
		saveUsers(content, state, options);

		// write content to file
		CsvWriter.write(content, true, file);

		// refresh the saved file users
		List<String> successRecs = content.getRecords().stream()//
				.map(rec -> content.getValue(rec, "Id"))//
				.filter(id -> Dtils.isNotBlank(id))//
				.collect(Collectors.toList());
		// Every row with a non-blank Id is requeried, including update rows and rows that failed
		// to save but already carried an Id.
		if (!successRecs.isEmpty()) {
			refreshUsers(successRecs);
		}

		// throw some error, if there are failed updates
		if (!content.getErrorRecords().isEmpty()) {
			throw new BusinessException("Saving some user records failed. Errors are written into input file.");
		}

	}

	/**
	 * Validates every row before deciding, so the written file lists all problems at once. The
	 * result is true only when no row is flagged.
	 */
	private boolean validateContent(CsvContent content, UserImportState state, UserImportOptions options) {
		for (CsvRecord rec : content.getRecords()) {
			validateRecord(content, rec, state, options);
		}
		return !content.getRecords().stream()//
				.filter(rec -> rec.isErrored())//
				.findAny().isPresent();
	}

	/**
	 * Update mode only requires a non-blank Id and returns early, so profile, role and manager
	 * values are first resolved during the save. In other modes each required field is mandatory
	 * for insert and is checked only when its column exists for any other action.
	 */
	private void validateRecord(CsvContent content, CsvRecord rec, UserImportState state, UserImportOptions options) {
		// if update, make sure the user id is present
		if (options.isActionUpdate()) {
			String id = content.getValue(rec, "Id");
			if (Dtils.isBlank(id)) {
				rec.addError("Field Id cannot be blank");
			}
			return;
		}

		checkField(content, rec, options.isActionInsert(), fld_firstname, "Field FirstName cannot be blank");

		checkField(content, rec, options.isActionInsert(), fld_lastname, "Field LastName cannot be blank");

		checkField(content, rec, options.isActionInsert(), fld_email, "Field Email cannot be blank");

		checkField(content, rec, options.isActionInsert(), fld_username, "Field Username cannot be blank");

		checkField(content, rec, options.isActionInsert(), fld_profileid, "Field ProfileId cannot be blank");

		checkField(content, rec, options.isActionInsert(), fld_userroleid, "Field UserRoleId cannot be blank");

		checkField(content, rec, options.isActionInsert(), fld_alias, "Field Alias cannot be blank");

		// Mapping is skipped for rows that already have blank-field errors, so a row reports
		// either missing values or unmapped values, never both.
		if (rec.isErrored())
			return;

		// map profile if required
		String profileValue = content.getValue(rec, fld_profileid);
		// Profile and role must resolve in insert mode, and in other modes only when their column
		// is present. A role can be given by id, name or label.
		if (options.isActionInsert() || content.hasField(fld_profileid)) {
			// map profile
			Proset profile = getProfile(state, profileValue);
			if (profile == null) {
				rec.addError("Could not identify a profile for value " + profileValue);
			}
		}

		// map role if required
		String roleValue = content.getValue(rec, fld_userroleid);
		if (options.isActionInsert() || content.hasField(fld_userroleid)) {
			// map role
			UserRoleRecord role = getUserRole(state, roleValue);
			if (role == null) {
				rec.addError("Could not identify a role for value " + roleValue);
			}
		}

		// map manager, if the manager filed is present
		String managerValue = content.getValue(rec, fld_managerid);
		// Managers are optional; a blank value skips the check.
		if (Dtils.isNotBlank(managerValue)) {
			try {
				// Either outcome of getManager, an ambiguity exception or null for no match,
				// becomes a row message through processError.
				Object manager = getManager(state, managerValue);
				if (manager == null) {
					throw new BusinessException("Could not map manager for " + managerValue);
				}
			} catch (Exception e) {
				processError(rec, e);
				return;
			}
		}
	}

	/**
	 * Tries the value as a profile id first and then as a name; the first non-null result wins.
	 */
	private Proset getProfile(UserImportState state, String value) {
		return Dtils.firstNotNull( //
				state.getProfileById(value), //
				state.getProfileByName(value));
	}

	/**
	 * Tries the value as a role id, then a name, then a label, in that order.
	 */
	private UserRoleRecord getUserRole(UserImportState state, String value) {
		return Dtils.firstNotNull( //
				state.getRoleById(value), //
				state.getRoleByName(value), //
				state.getRoleByLabel(value));
	}

	/**
	 * Tries existing users by id, username, email and name, then rows of the import file by
	 * username, email and name, taking the first non-null result. The result is either an existing
	 * record or a CsvRecord from the file, and mapManagerId handles the two separately.
	 */
	private Object getManager(UserImportState state, String value) {
		Object manager = Dtils.firstNotNull(new Supplier[] { //
				() -> state.getUserById(value), // against existing
				() -> state.getUserByUsername(value), //
				() -> state.getUserByEmail(value), //
				() -> state.getUserByName(value), //
				() -> state.getNewUserByUsername(value), //
				() -> state.getNewUserByEmail(value), //
				() -> state.getNewUserByName(value) });
		// A list result means the value matched several users. More than one element is an
		// ambiguity error; otherwise its first element is taken as the manager.
		if (manager instanceof List) {
			List lst = (List) manager;
			if (lst.size() > 1) {
				throw new BusinessException("Manager mapped to multiple users for value " + value);
			} else {
				manager = lst.get(0);
			}
		}
		return manager;
	}

	/**
	 * A non-mandatory field passes when its column is absent; otherwise a blank value adds the
	 * message to the row. The boolean is returned, but the callers here rely on the row's error
	 * flag instead.
	 */
	private boolean checkField(CsvContent content, CsvRecord rec, boolean mandatory, String field, String msg) {
		if (!mandatory && !content.hasField(field)) {
			return true;
		}

		if (Dtils.isBlank(content.getValue(rec, field))) {
			rec.addError(msg);
			return false;
		}
		return true;
	}

	/**
	 * Saves in two passes inside one progress dialog sized by row count. The first pass converts
	 * each batch of options.getBatchSize() rows to User records, skipping rows that fail to
	 * convert and, on insert, rows that already have an Id. The second pass sets ManagerId on
	 * saved rows, so a manager that is itself a new row of the file has an Id by then.
	 */
	private void saveUsers(CsvContent content, UserImportState state, UserImportOptions options) {
		Utils.runInProgressDialog("Savings Users...", content.getRecords().size(), monitor -> {
			// save users in batchsize
			for (List<CsvRecord> batch : Lists.partition(content.getRecords(), options.getBatchSize())) {
				// Rows that fail to convert become null, are filtered out, and keep their error
				// for the written file.
				List<SfdcRecord> sfdcRecords = batch.stream()//
						.map(rec -> createUserSfdcRecord(content, state, options, rec))//
						.filter(Objects::nonNull)//
						.collect(Collectors.toList());

				// Insert and update share the same record list and result handling; only the call
				// differs.
				if (options.isActionInsert()) {
					conn.insertRecords(new SfdcRecordSet(conn.getSobject("User", monitor), sfdcRecords),
							monitor);
				} else {
					conn.updateRecords(new SfdcRecordSet(conn.getSobject("User", monitor), sfdcRecords),
							monitor);
				}
				// Results are applied after each batch, so Ids of earlier batches exist before any
				// later manager lookup.
				processResults(content, sfdcRecords);
			}

			// after saving users, update the managers of saved records
			List<CsvRecord> recordsWithManagers = content.getRecords().stream()//
					.filter(rec -> !rec.isErrored() && Dtils.isNotBlank(content.getValue(rec, "Id")) && //
							Dtils.isNotBlank(content.getValue(rec, fld_managerid)))//
					.collect(Collectors.toList());

			// update managers in an another batch request
			if (!recordsWithManagers.isEmpty()) {
				// Manager updates use the same batch size as the main save. Rows whose manager
				// cannot be mapped drop out as null with a row error.
				for (List<CsvRecord> batch : Lists.partition(recordsWithManagers, options.getBatchSize())) {
					List<SfdcRecord> recordsToUpdate = batch.stream()//
							.map(rec -> createManagerUpdateSfdcRecord(content, rec, state))//
							.filter(Objects::nonNull)//
							.collect(Collectors.toList());

					// perform update;
					if (!recordsToUpdate.isEmpty()) {
						conn.updateRecords(
								new SfdcRecordSet(conn.getSobject("User", monitor), recordsToUpdate),
								monitor);
						processResults(content, recordsToUpdate);
					}
				}
			}
		});
	}

	/**
	 * Finds the CSV row through the record's attached data. A failed record copies its errors and
	 * sets status "error". A successful record has its errors cleared and its returned Id stored,
	 * which is what the manager pass and the final refresh depend on.
	 */
	private void processResults(CsvContent content, List<SfdcRecord> sfdcRecords) {
		for (SfdcRecord srec : sfdcRecords) {
			// The cast holds because every record passed here had setData called with its
			// CsvRecord.
			CsvRecord rec = (CsvRecord) srec.getData();// find the associate csvrecord
			if (srec.isErrored()) {
				rec.setErrors(srec.getErrors());
				rec.setStatus("error");
			} else {
				rec.clearErrors();
				if (Dtils.isNotBlank(srec.getId())) {
					content.setValue(rec, "Id", srec.getId());
				}
			}
		}
	}

	/**
	 * Builds an update that sets only ManagerId. The id is resolved here, after the first pass, so
	 * managers inserted by this import now have ids. Any failure becomes a row error and a null
	 * that the caller filters out.
	 */
	private SfdcRecord createManagerUpdateSfdcRecord(CsvContent content, CsvRecord rec, UserImportState state) {
		try {
			String id = content.getValue(rec, "Id");
			if (Dtils.isBlank(id)) {
				throw new BusinessException("Expected Id to be present in the record during Manager update");
			}
			// A manager row from the file that failed to save has no Id, so mapManagerId throws
			// and this row records the error.
			String managerId = mapManagerId(content, state, content.getValue(rec, fld_managerid));

			SfdcRecord srec = new SfdcRecord();
			srec.setId(id);
			srec.updateField(fld_managerid, managerId);
			srec.setData(rec);
			return srec;
		} catch (Exception e) {
			processError(rec, e);
			return null;
		}

	}

	/**
	 * Copies each non-bookkeeping column onto a new record. Profile and role values are mapped to
	 * ids, and any mapping failure turns into a row error with a null result.
	 */
	private SfdcRecord createUserSfdcRecord(CsvContent content, UserImportState state, UserImportOptions options,
			CsvRecord rec) {
		try {
			// for insert mode, ignore if has an id set
			String id = content.getValue(rec, "Id");
			// On insert, rows that already have an Id are skipped without any error and are left
			// as they are in the file.
			if (options.isActionInsert() && Dtils.isNotBlank(id)) {
				return null;
			}

			SfdcRecord srec = new SfdcRecord();
			for (String fld : content.getFields()) {
				// ignore csv fields - renrotix_status, renrotix_errors, renrotix_processed_at
				if (isRenrotixField(fld)) {
					continue;
				}
				String value = content.getValue(rec, fld);
				// A blank cell sends null for that field, so an empty column on update clears the
				// stored value. Id is the exception, because it cannot be set to null.
				if (Dtils.isBlank(value)) {
					if (!"Id".equalsIgnoreCase(fld)) {
						srec.updateField(fld, null);
					}
					continue;
				}

				if ("Id".equalsIgnoreCase(fld)) {
					if (options.isActionUpdate()) {
						srec.setId(value);
					}
					continue;
				}
				// On insert, ManagerId is left out because the manager may be another new row
				// without an Id yet; the manager pass sets it. On update it is mapped right away.
				if (fld_managerid.equalsIgnoreCase(fld)) {
					if (options.isActionUpdate()) {
						String managerId = mapManagerId(content, state, value);
						srec.updateField(fld_managerid, managerId);
					}
					continue;

				}
				// Profile and role values may be ids, names or, for roles, labels; the mapped id
				// is what gets saved.
				if (fld_profileid.equalsIgnoreCase(fld)) {
					// map profile, it is set only there is a record
					value = mapProfileId(state, value);
					srec.updateField(fld_profileid, value);
					continue;

				}
				if (fld_userroleid.equalsIgnoreCase(fld)) {
					// map role, it is set only there is a record
					value = mapRoleId(state, value);
					srec.updateField(fld_userroleid, value);
					continue;
				}

				srec.updateField(fld, value);
			}

			// populate missing defaults
			if (options.isActionInsert()) {
				// On insert, the record is marked new, and time zone, email encoding, language,
				// locale and IsActive are filled with defaults when the file left them out or
				// blank.
				srec.setNew(true);
				if (Dtils.isBlank(srec.getString(fld_TimeZoneSidKey))) {
					srec.updateField(fld_TimeZoneSidKey, "GMT");
				}
				if (Dtils.isBlank(srec.getString(fld_EmailEncodingKey))) {
					srec.updateField(fld_EmailEncodingKey, "UTF-8");
				}
				if (Dtils.isBlank(srec.getString(fld_LanguageLocaleKey))) {
					srec.updateField(fld_LanguageLocaleKey, "en_US");
				}
				if (Dtils.isBlank(srec.getString(fld_LocaleSidKey))) {
					srec.updateField(fld_LocaleSidKey, "en_US");
				}

				if (srec.getValue("IsActive") == null) {
					srec.updateField("IsActive", true);
				}
			}

			// Attaching the row lets processResults map save outcomes back onto it.
			srec.setData(rec);// attach the record
			return srec;
		} catch (Exception e) {
			processError(rec, e);
			return null;
		}
	}

	/**
	 * Business errors contribute only their message; other exceptions contribute toString, which
	 * includes the exception class name.
	 */
	private void processError(CsvRecord rec, Exception e) {
		if (e instanceof BusinessException) {
			rec.addError(e.getMessage());
		} else {
			rec.addError(e.toString());
		}
	}

	/**
	 * Throws when the value matches no profile, so createUserSfdcRecord turns it into a row error.
	 */
	private String mapProfileId(UserImportState state, String value) {
		Proset profile = getProfile(state, value);
		if (profile == null) {
			throw new BusinessException("Could not map Profile Id for " + value);
		}
		return profile.getId();
	}

	/**
	 * Throws when the value matches no role by id, name or label.
	 */
	private String mapRoleId(UserImportState state, String value) {
		UserRoleRecord role = getUserRole(state, value);
		if (role == null) {
			throw new BusinessException("Could not map Role Id for " + value);
		}
		return role.getId();
	}

	/**
	 * A CsvRecord manager yields whatever is now in its Id column, which is blank until that row
	 * has been saved. An existing user yields its record id. A blank result raises
	 * BusinessException.
	 */
	private String mapManagerId(CsvContent content, UserImportState state, String value) {
		Object manager = getManager(state, value);
		String id = null;
		if (manager != null) {
			if (manager instanceof CsvRecord) {
				id = content.getValue((CsvRecord) manager, "Id");
			} else {
				id = ((SfdcRecord) manager).getId();
			}
		}
		if (Dtils.isBlank(id)) {
			throw new BusinessException("Could not map manager Id for " + value);
		}
		return id;

	}

	/**
	 * Reads the file and resets its error and status state before any checks. Update mode returns
	 * the rows unchanged because rows are matched by Id. In insert mode, rows without an Id get an
	 * alias, a username and locale defaults where those are missing.
	 */
	private CsvContent preProcessImportFile(File file, UserImportOptions options) {
		// read the file
		CsvContent content = CsvReader.read(file);
		// The content is marked clean right after reading.
		content.setDirty(false);
		content.populateErrorsFromFields();
		content.clearErrorsAndStatus();

		// if in update mode, no need for any updates, as the update will be attempted
		// based on Ids
		if (!options.isActionInsert()) {
			// Any action other than insert skips all value filling.
			return content;
		}

		// Rows that already have an Id are skipped here, and createUserSfdcRecord skips them again
		// at save time.
		for (CsvRecord rec : content.getRecords()) {
			// do not worry if id is already populated. the insert to salesforce will
			// ignore such records
			if (content.hasField("Id") && Dtils.isNotBlank(content.getValue(rec, "id"))) {
				continue;
			}

			// if we are in insert mode, but alias does not exists, add the field.
			// alias field will be added to the end
			if (options.isActionInsert() && !content.hasField(fld_alias)) {
				// The Alias column is added at the end the first time a row needs it; later rows
				// see it through hasField.
				content.addColumn("<end>", fld_alias, null);
			}

			// populate alias, if missing - it is a considered as mandatory field
			if (content.hasField(fld_alias) && Dtils.isBlank(content.getValue(rec, fld_alias))
					&& Dtils.isNotBlank(content.getValue(rec, fld_firstname))
					&& Dtils.isNotBlank(content.getValue(rec, fld_lastname))) {
				// The alias is the first character of the first name plus up to five characters of
				// the last name, with a counter appended while it is taken. For example, John
				// Smithson gives JSmith, or JSmith1 if JSmith already exists.
				int count = 1;
				String baseAlias = Dtils.emptyIfNull(Dtils.firstChars(content.getValue(rec, fld_firstname), 1))
						+ Dtils.firstChars(content.getValue(rec, fld_lastname), 5);
				String alias = baseAlias;
				// Only aliases of existing users are checked.
				while (isAliasTaken(alias)) {
					alias = baseAlias + (count++);
				}
				content.setValue(rec, fld_alias, alias);
			}

			// if alias field is present and not populated, autopopulate
			if (content.hasField(fld_alias) && Dtils.isBlank(content.getValue(rec, fld_alias))) {
				// Covers rows still without an alias, for example when the first or last name is
				// blank. The first-name part is wrapped in emptyIfNull, so a blank first name
				// contributes nothing.
				int count = 1;
				String baseAlias = Dtils.emptyIfNull(Dtils.firstChars(content.getValue(rec, fld_firstname), 1))
						+ Dtils.firstChars(content.getValue(rec, fld_lastname), 5);
				String alias = baseAlias;
				// Same counter scheme as above: base, then base1, base2 and so on.
				while (isAliasTaken(alias)) {
					alias = baseAlias + (count++);
				}
				content.setValue(rec, fld_alias, alias);
			}

			// populate username field, if not present
			if (content.hasField(fld_username) && Dtils.isBlank(content.getValue(rec, fld_username))) {
				String email = content.getValue(rec, fld_email);
				// for simplicity, take email as the username field value;
				int count = 1;
				String username = email
						+ (Dtils.isNotBlank(options.getSuffix()) ? Dtils.ensurePrefix(options.getSuffix(), ".") : "");
				// The username map may load users on first use, and its lookup ignores case.
				while (getUserByUsernameMap().containsKey(username)) {
					username = email
							+ (Dtils.isNotBlank(options.getSuffix()) ? Dtils.ensurePrefix(options.getSuffix(), ".")
									: "")
							+ (count++);
				}
				content.setValue(rec, fld_username, username);
			}

			// populate standard defaults for these fields, if present in the file but blank
			if (content.hasField(fld_TimeZoneSidKey) && Dtils.isBlank(content.getValue(rec, fld_TimeZoneSidKey))) {
				// These defaults apply only when the column exists; createUserSfdcRecord fills the
				// same values at save time when the column is absent.
				content.setValue(rec, fld_TimeZoneSidKey, "GMT");
			}

			if (content.hasField(fld_EmailEncodingKey) && Dtils.isBlank(content.getValue(rec, fld_EmailEncodingKey))) {
				content.setValue(rec, fld_EmailEncodingKey, "UTF-8");
			}

			if (content.hasField(fld_LanguageLocaleKey) && Dtils.isBlank(content.getValue(rec, fld_LanguageLocaleKey))) {
				content.setValue(rec, fld_LanguageLocaleKey, "en_US");
			}

			if (content.hasField(fld_LocaleSidKey) && Dtils.isBlank(content.getValue(rec, fld_LocaleSidKey))) {
				content.setValue(rec, fld_LocaleSidKey, "en_US");
			}

		}

		return content;
	}

	// validate the input file
	private void validateImportFile(File file, UserImportOptions options) {
		// get all the fields
		List<String> fields = CsvReader.getFieldNames(file.getAbsolutePath());

		// check whether all fields present in content is valid fields for User object
		SobjectDetails sobj = conn.getSobjectInProgress("User");
		// Every column except the renrotix bookkeeping columns must be a field of User, or the
		// whole import stops before reading rows.
		List<String> invalidFields = fields.stream()//
				.filter(fld -> !isRenrotixField(fld) && !sobj.isValidField(fld))//
				.collect(Collectors.toList());

		// An unknown column stops the import before any row is read, and the message lists every
		// offending column on its own line.
		if (!invalidFields.isEmpty()) {
			throw new BusinessException("Specified file contians fields which are present in the User object.\n\n"
					+ Dtils.join(invalidFields, "\n"));
		}

		// if in update mode, id field is mandatory
		if (!options.isActionInsert() && !Dtils.containsIgnoreCase(fields, "id")) {
			// Any action other than insert needs an Id column, matched ignoring case.
			throw new BusinessException(
					"Id field is mandatory for Update operation but specified file contian Id field");
		}

		// make sure all fields are creatable, if action is insert
		if (options.isActionInsert()) {
			// Insert needs every non-Id column to be creatable, and any other action needs it to
			// be updatable. getField is reached only for names that passed the isValidField check
			// above.
			invalidFields = fields.stream()//
					.filter(fld -> !isRenrotixField(fld) && !"Id".equalsIgnoreCase(fld)
							&& !sobj.getField(fld).isCreateable())//
					.collect(Collectors.toList());
			if (!invalidFields.isEmpty()) {
				throw new BusinessException("Specified file contians fields which are not creatable.\n\n"
						+ Dtils.join(invalidFields, "\n"));
			}
		} else {
			// if update - make sure they are updatable fields
			invalidFields = fields.stream()//
					.filter(fld -> !isRenrotixField(fld) && !"Id".equalsIgnoreCase(fld)
							&& !sobj.getField(fld).isUpdateable())//
					.collect(Collectors.toList());

			if (!invalidFields.isEmpty()) {
				throw new BusinessException("Specified file contians fields which are not updatable.\n\n"
						+ Dtils.join(invalidFields, "\n"));
			}
		}

	}

	/**
	 * Recognises the three bookkeeping columns that the import writes back, ignoring case.
	 * Validation skips them and they are never sent as User fields.
	 */
	private boolean isRenrotixField(String fld) {
		if ("renrotix_errors".equalsIgnoreCase(fld)
				|| "renrotix_processed_at".equalsIgnoreCase(fld)
				|| "renrotix_status".equalsIgnoreCase(fld)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the aliases of existing users ignoring case. The index is built once from
	 * getUsers(null), which may query users the first time.
	 */
	private boolean isAliasTaken(String alias) {
		if (userByAliasMap == null) {
			userByAliasMap = Dtils.newMapIgnoreCase();

			for (UserRecord user : getUsers(null)) {
				if (Dtils.isNotBlank(user.getAlias())) {
					userByAliasMap.put(user.getAlias(), user);
				}
			}
		}

		return userByAliasMap.containsKey(alias);
	}

	/**
	 * Case-insensitive username index built once from getUsers(null), which may load users first.
	 * Records without an id are skipped.
	 */
	private Map<String, UserRecord> getUserByUsernameMap() {
		if (userByUsernameMap == null) {
			List<UserRecord> users = getUsers(null);
			userByUsernameMap = Dtils.newMapIgnoreCase();
			for (UserRecord rec : users) {
				if (rec.getId() != null) {
					userByUsernameMap.put(rec.getUsername(), rec);
				}
			}
		}

		return userByUsernameMap;
	}

	/**
	 * Roles come from the lazily built role state; the first call queries roles and users.
	 */
	public List<UserRoleRecord> getRoles() {
		return getUserRoleState().getRoles();
	}

	/**
	 * Role hierarchy as built by the role state from the same query results.
	 */
	public List<UserRoleRecord> getRolesTree() {
		return getUserRoleState().getRolesTree();
	}

	/**
	 * Builds the role state once. Roles are queried first, then assigned users from a separate
	 * default-population query (active or modified in the last 7 days) that bypasses the user
	 * cache, each in its own progress dialog.
	 */
	private UserRoleState getUserRoleState() {
		if (this.userRoleState == null) {
			this.userRoleState = new UserRoleState(queryRoles());

			// Only users in the default population are attached to roles, independent of what
			// `users` currently holds.
			this.userRoleState.updateAssignedUsers(Utils.callInProgressDialog("Fetching Users...", IProgressMonitor.UNKNOWN, monitor -> conn.executeSoqlAllRows(
					buildUserSoql((List<String>) null), monitor).getRecords().stream().map(rec -> (UserRecord) rec).collect(Collectors.toList())));
		}
		return this.userRoleState;
	}

	/**
	 * Selects the role fields and returns them ordered by name.
	 */
	private List<UserRoleRecord> queryRoles() {
		String soql = "select CaseAccessForAccountOwner, ContactAccessForAccountOwner, DeveloperName, ForecastUserId, "
				+ "Id, LastModifiedBy.Name, LastModifiedById, LastModifiedDate, MayForecastManagerShare, Name, OpportunityAccessForAccountOwner, "
				+ "ParentRoleId, PortalAccountOwnerId, PortalType, RollupDescription";

		// PortalRole is added only when the UserRole describe lists it, so the select never names
		// a field the org lacks.
		if (conn.getSobjectInProgress("UserRole").isValidField("PortalRole")) {
			soql += ", PortalRole";
		}

		soql += " from UserRole order by Name";

		// A final copy is needed because the lambda cannot capture the reassigned soql variable.
		String fsoql = soql;
		return Utils.callInProgressDialog("Fetching Roles...", IProgressMonitor.UNKNOWN,//
				monitor -> conn.executeSoqlAllRows(fsoql, monitor).getRecords().stream()//
						.map(rec -> (UserRoleRecord) rec)//
						.collect(Collectors.toList()));
	}

	/**
	 * forceRefresh discards the whole role state, so both roles and assigned users are queried
	 * again.
	 */
	public List<UserRoleRecord> getRoles(boolean forceRefresh, IProgressMonitor monitor) {
		if (forceRefresh) {
			this.userRoleState = null;
		}
		return getUserRoleState().getRoles();
	}

	/**
	 * Looks the id up in the role state, building it on first use.
	 */
	public UserRoleRecord getRole(String id) {
		return getUserRoleState().getRoleById(id);
	}

	/**
	 * Preference key scoped to this connection, so field choices are kept per connection.
	 */
	public String getFieldsSettingsKey() {
		return "usersWidgetFields." + conn.getId();
	}

	/**
	 * Maps the record-preview field names configured for User to describe fields, dropping names
	 * the describe does not know.
	 */
	public List<SobjectField> getUserPreferredFields() {
		SobjectDetails user = conn.getSobjectInProgress("User");
		List<String> fields = RecordPreviewService.instance.getFields(user.getName());

		// convert names to sobject details
		return fields.stream()//
				.map(fld -> user.getField(fld))//
				.filter(Objects::nonNull)//
				.collect(Collectors.toList());
	}

	/**
	 * Opens a picker that starts with no items; users appear only after a toolbar search runs.
	 * Returns the selection on OK and a new empty list otherwise.
	 */
	public List<UserRecord> openUsersPickerDialog(String title, boolean single) {

		// The options, search box and dialog fields are replaced on each open, so a search always
		// targets the latest dialog.
		this.userSelectionOptions = new ListSelectionOptions<>();
		this.userSelectionOptions.setAvailableItems(Dtils.emptyList());
		userSelectionOptions.setMulti(!single);
		userSelectionOptions.setLabelProvider(u -> u.getName() + " (" + u.getUsername() + ", " + u.getUserType() + ")");
		// The search button triggers searchUsersForSelection, which reads this text box.
		userSelectionOptions.setToolbarConsumer(tb -> {
			this.txtUserSearch = tb.addSearch("searchUsers", "Search in Sfdc",
					"Search for Users in Sfdc", val -> System.out.println(val));
			tb.buttonSearch("Search for users in Salesforce", () -> searchUsersForSelection());
		});

		this.userSelectionDialog = new ListSelectionDialog2<>(Utils.getMainShell(),
				title == null ? "Select User in Connection " + conn.getName() : title,
				"Select users and click Ok", userSelectionOptions);
		// A cancelled dialog falls through to the empty list.
		if (Utils.isOk(this.userSelectionDialog.open())) {
			return this.userSelectionDialog.getSelection();
		}

		return new ArrayList<>();
	}

	/**
	 * Case-insensitive username lookup; it may load users on first use and returns null when
	 * nobody matches.
	 */
	public UserRecord getUserByUsername(String username) {
		return getUserByUsernameMap().get(username);
	}

	/**
	 * True whenever a list object exists, including the initial empty list, and false only after
	 * clearCache until the next load.
	 */
	public boolean isCached() {
		if (this.users != null) {
			return true;
		}
		return false;
	}
}
