/*
 * Builds side-by-side access models for a list of users, possibly spread over several org
 * connections: raw User field values, object and field permissions, tabs, permission sets,
 * permission set groups, public groups and queues, permission set licenses, system permissions and
 * generic setup entities. getEntityModel picks one builder, and each builder passes a
 * per-connection callback to runForEachConn. Inside a callback the builder loads the entity
 * columns, queries assignment or permission rows, collects per-user entries in a MultiMap keyed as
 * userId-entityKey, turns each key into an access object, sorts by entity name and appends items
 * to a shared list under a lock. Once runForEachConn returns, the columns and items are wrapped
 * into a CompareUsersModel.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersFieldAccess;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersFieldAccessItem;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersObjectAccess;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersObjectAccessItem;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersSetupEntityAccess;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersSetupEntityAccessItem;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersSysPermsAccess;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersSysPermsAccessItem;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersTabsAccess;
import com.raldefen.renrotix.internal.compareusers.model.CompareUsersTabsAccessItem;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.prosetgroups.model.PermsetGroup;
import com.raldefen.renrotix.internal.prosetgroups.model.PermsetLicense;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.prosetgroups.model.PublicGroup;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state; every builder creates its own column map and item list, so separate
 * calls do not share data.
 */
public class CompareUsersHandler {

	private static final Logger logger = LoggerFactory.getLogger(CompareUsersHandler.class);

	/**
	 * Groups the users by their connection and runs the batch callback once per connection,
	 * passing the connection and its users. The callbacks in this class build their SOQL from the
	 * full users list passed to the builder, not from the batch argument.
	 */
	private void runForEachConn(String desc, List<UserRecord> users, BiConsumer<Connection, List<UserRecord>> batch) {
		// Each user record carries its own connection, which is the grouping key; users of the
		// same org land in one batch.
		var map = Dtils.toMultiMap(users, p -> p.getConnection());
		// Zero or several connections take the parallel path; with an empty user list no task is
		// submitted, so users.get(0) below is never reached on empty input.
		if (map.size() != 1) {
			var executor = new ParallelExecutor(desc, map.size());
			for (var conn : map.keySet()) {
				executor.submit(() -> {
					batch.accept(conn, map.get(conn));
				});
			}

			// Blocks until the submitted tasks are done, so the caller's shared column map and
			// item list are complete before the model is built.
			executor.await();
		} else {
			// Exactly one connection: runs inline on the calling thread with the whole list, which
			// also keeps the original user order.
			batch.accept(users.get(0).getConnection(), users);
		}
	}

	/**
	 * Dispatches on the comparison kind to the matching builder; sobjs is only read by the Objects
	 * and Fields builders.
	 */
	public CompareUsersModel getEntityModel(List<UserRecord> users, List<SobjectSummary> sobjs,
			CompareUsersEntityType type, IProgressMonitor monitor) {

		// Setup-entity kinds are checked before the switch, so they are handled generically by
		// getUserSetupEntityModel whatever constant they are.
		if (type.isSetupEntity()) {
			return getUserSetupEntityModel(users, monitor, type);
		}

		switch (type) {
		case Details: {
			return getUserDetailsModel(users, monitor);
		}
		case Objects: {
			return getUserObjectsModel(users, sobjs, monitor);
		}
		case Fields: {
			return getUserFieldsModel(users, sobjs, monitor);
		}
		case Tabs: {
			return getUserTabsModel(users, monitor);
		}
		case Permsets: {
			return getUserPermsetsModel(users, monitor);
		}
		case PermsetGroups: {
			return getUserPermsetGroupsModel(users, monitor);
		}
		// Public groups and queues share one builder, which picks the group type from the constant
		// passed in.
		case PublicGroups:
		case Queues: {
			return getUserPublicGroupsModel(type, users, monitor);
		}
		case PermsetLicenses: {
			return getUserPermsetLicensesModel(users, monitor);
		}
		case SystemPerms: {
			return getUserSysPermsModel(users, monitor);
		}
		}

		// Any kind reaching here matched neither the setup-entity check nor a case, and is
		// rejected.
		throw new UnsupportedOperationException("Type " + type + " not supported!");
	}

	/**
	 * Compares permission set license assignments: one item per user and assigned license, with
	 * all licenses of the org as columns.
	 */
	private CompareUsersModel getUserPermsetLicensesModel(List<UserRecord> users, IProgressMonitor monitor) {

		// Columns keyed by license name; a second connection with the same name replaces the
		// earlier entry.
		var entitiesMap = new StringMap<CompareUsersEntity>();
		// Filled by several connection tasks at once, hence the synchronized block before each
		// add.
		List<CompareUsersItem> items = new ArrayList<>();
		runForEachConn("Get User Permset Licenses Details...", users, (conn, batchUsers) -> {

			try {
				List<PermsetLicense> entities = conn.getProsetHandler().getPermsetLicenses();
				for (var entity : entities) {
					entitiesMap.put(entity.name, new CompareUsersEntity(entity.name, entity.label));
				}

				// Reads license assignments straight from PermissionSetLicenseAssign, so the
				// assignee id already names the user and no assignment model is needed.
				String soql = "select Id, PermissionSetLicenseId, AssigneeId from PermissionSetLicenseAssign"
						+ " where AssigneeId in " + Utils.getInClauseString(getUserIds(users));
				var state = conn.executeSoqlAllRows(soql, monitor);

				MultiMap<String, CompareUsersSetupEntityAccessItem> prosetsMap = new MultiMap<>();

				// Each row yields one assigned entry; the license is wrapped as a Proset so the
				// generic setup-entity item can carry it.
				for (var rec : state.getRecords()) {
					String userId = rec.getString("AssigneeId");
					var entry = new CompareUsersSetupEntityAccessItem();
					entry.setAssigned(true);

					entry.setProset(getPermsetLicenseGroup(conn, rec.getString("PermissionSetLicenseId")));

					// Composite key userId-licenseId, e.g. "005A-0PLB"; two rows for the same pair
					// collect under one key.
					prosetsMap.put(userId + "-" + rec.getString("PermissionSetLicenseId"), entry);
				}

				List<CompareUsersSetupEntityAccess> accessList = new ArrayList<>();

				// Splits each key on its first dash: "005A-0PLB" gives user "005A" and license
				// "0PLB".
				for (String key : prosetsMap.keySet()) {
					String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
					String entityId = StringUtils.substringAfter(key, "-"); // NOSONAR

					CompareUsersSetupEntityAccess access = new CompareUsersSetupEntityAccess(conn, userId);
					access.setEntityId(entityId);
					var setupEntity = getPermsetLicenseGroup(conn, entityId);
					// A license id missing from the connection's id map is logged and dropped, so
					// no item appears for it.
					if (setupEntity == null) {
						logger.warn("Permset License with id " + access.getEntityId() + " not found so ignorning it.");
						continue;
					}

					access.setEntityName(setupEntity.getName());
					access.setEntityLabel(Dtils.firstNotBlank(setupEntity.getLabel(), setupEntity.getName()));
					access.setAccess(prosetsMap.get(key));
					accessList.add(access);
				}

				// Sorted case-insensitively by license name before the shared add, so each
				// connection's items stay grouped and ordered.
				accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getEntityName(), o2.getEntityName()));

				synchronized (items) {
					for (var access : accessList) {
						items.add(new CompareUsersItem(conn, access.getUserId(), access.getEntityName(), access));
					}
				}
			} catch (Exception e) {
				// Errors whose message contains "not found" are swallowed and the connection adds
				// nothing further; any other error propagates out of the callback.
				if (!e.getMessage().contains("not found")) {
					throw e;
				} // else ignore this also
			}
		});

		// The model lists every license known to the queried connections as a column, even ones no
		// compared user holds.
		return new CompareUsersModel(CompareUsersEntityType.PermsetLicenses, users, Dtils.listOf(entitiesMap.values()), items);
	}

	private CompareUsersModel getUserPublicGroupsModel(CompareUsersEntityType type, List<UserRecord> users,
			IProgressMonitor monitor) {
		var entitiesMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();

		// PublicGroups maps to the group type "Regular"; any other kind routed here, i.e. Queues,
		// maps to "Queue".
		var groupType = type == CompareUsersEntityType.PublicGroups ? "Regular" : "Queue";

		runForEachConn("Get User Public Group Details...", users, (conn, batchUsers) -> {

			try {
				List<PublicGroup> entities = conn.getProsetHandler().getPublicGroups();
				for (var entity : entities) {
					// Only groups of the selected type become columns, compared ignoring case.
					if (entity.type.equalsIgnoreCase(groupType)) {
						entitiesMap.put(entity.name, new CompareUsersEntity(entity.name, entity.label));
					}
				}

				// Filters GroupMember on the group type in SOQL, so regular groups and queues
				// never mix in one model.
				String soql = "select GroupId, Id, UserOrGroupId from GroupMember" + " where Group.Type = '" + groupType
						+ "' and UserOrGroupId in " + Utils.getInClauseString(getUserIds(users));
				var state = conn.executeSoqlAllRows(soql, monitor);

				MultiMap<String, CompareUsersSetupEntityAccessItem> prosetsMap = new MultiMap<>();

				for (var rec : state.getRecords()) {
					// Member ids are matched against the user ids in the query, so every row here
					// names a compared user.
					String userId = rec.getString("UserOrGroupId");
					var entry = new CompareUsersSetupEntityAccessItem();
					entry.setAssigned(true);

					entry.setProset(getPublicGroup(conn, rec.getString("GroupId")));

					prosetsMap.put(userId + "-" + rec.getString("GroupId"), entry);
				}

				List<CompareUsersSetupEntityAccess> accessList = new ArrayList<>();

				for (String key : prosetsMap.keySet()) {
					String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
					String entityId = StringUtils.substringAfter(key, "-"); // NOSONAR

					CompareUsersSetupEntityAccess access = new CompareUsersSetupEntityAccess(conn, userId);
					access.setEntityId(entityId);
					var setupEntity = getPublicGroup(conn, entityId);
					if (setupEntity == null) {
						logger.warn("Public Group with id " + access.getEntityId() + " not found so ignorning it.");
						continue;
					}

					access.setEntityName(setupEntity.getName());
					access.setEntityLabel(Dtils.firstNotBlank(setupEntity.getLabel(), setupEntity.getName()));
					access.setAccess(prosetsMap.get(key));
					accessList.add(access);
				}

				accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getEntityName(), o2.getEntityName()));

				synchronized (items) {
					for (var access : accessList) {
						items.add(new CompareUsersItem(conn, access.getUserId(), access.getEntityName(), access));
					}
				}
			} catch (Exception e) {
				if (!e.getMessage().contains("not found")) {
					throw e;
				} // else ignore this also
			}
		});

		return new CompareUsersModel(type, users, Dtils.listOf(entitiesMap.values()), items);
	}

	private CompareUsersModel getUserPermsetGroupsModel(List<UserRecord> users, IProgressMonitor monitor) {
		var entitiesMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();
		runForEachConn("Get User Permset Group Details...", users, (conn, batchUsers) -> {

			try {
				List<PermsetGroup> entities = conn.getProsetHandler().getPermSetGroups();
				for (var entity : entities) {
					entitiesMap.put(entity.name, new CompareUsersEntity(entity.name, entity.label));
				}

				// Rows with a non-null PermissionSetGroupId are assignments made through a group;
				// the assignee is the user directly.
				String soql = "SELECT PermissionSetId, PermissionSetGroupId, PermissionSetGroup.DeveloperName, PermissionSetGroup.MasterLabel, AssigneeId FROM PermissionSetAssignment WHERE PermissionSetGroupId != null"
						+ " and AssigneeId in " + Utils.getInClauseString(getUserIds(users));

				var state = conn.executeSoqlAllRows(soql, monitor);

				MultiMap<String, CompareUsersSetupEntityAccessItem> prosetsMap = new MultiMap<>();

				for (var rec : state.getRecords()) {
					String userId = rec.getString("AssigneeId");
					var entry = new CompareUsersSetupEntityAccessItem();
					entry.setAssigned(true);

					// The group is wrapped as a Proset by getPermsetGroup, or null when the id is
					// not in the connection's group map.
					entry.setProset(getPermsetGroup(conn, rec.getString("PermissionSetGroupId")));

					prosetsMap.put(userId + "-" + rec.getString("PermissionSetGroupId"), entry);
				}

				List<CompareUsersSetupEntityAccess> accessList = new ArrayList<>();

				for (String key : prosetsMap.keySet()) {
					String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
					String entityId = StringUtils.substringAfter(key, "-"); // NOSONAR

					CompareUsersSetupEntityAccess access = new CompareUsersSetupEntityAccess(conn, userId);
					access.setEntityId(entityId);
					var setupEntity = getPermsetGroup(conn, entityId);
					if (setupEntity == null) {
						logger.warn("Permset Group with id " + access.getEntityId() + " not found so ignorning it.");
						continue;
					}

					access.setEntityName(setupEntity.getName());
					access.setEntityLabel(Dtils.firstNotBlank(setupEntity.getLabel(), setupEntity.getName()));
					access.setAccess(prosetsMap.get(key));
					accessList.add(access);
				}

				accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getEntityName(), o2.getEntityName()));

				synchronized (items) {
					for (var access : accessList) {
						items.add(new CompareUsersItem(conn, access.getUserId(), access.getEntityName(), access));
					}
				}
			} catch (Exception e) {
				if (!e.getMessage().contains("not found")) {
					throw e;
				} // else ignore this also
			}
		});

		return new CompareUsersModel(CompareUsersEntityType.PermsetGroups, users, Dtils.listOf(entitiesMap.values()), items);
	}

	private CompareUsersModel getUserPermsetsModel(List<UserRecord> users, IProgressMonitor monitor) {
		var entitiesMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();
		runForEachConn("Get User Permset Details...", users, (conn, batchUsers) -> {

			try {
				List<Proset> entities = conn.getProsetHandler().getPermsets();
				for (var entity : entities) {
					entitiesMap.put(entity.getName(), new CompareUsersEntity(entity.getName(), entity.getLabel()));
				}

				// Profile-owned permission sets are excluded, so only explicitly assigned
				// permission sets are compared.
				String soql = "SELECT PermissionSetId, PermissionSet.Name, PermissionSet.Label, AssigneeId FROM PermissionSetAssignment WHERE PermissionSetId != null"
						+ " and PermissionSet.IsOwnedByProfile = false" + " and AssigneeId in " + Utils.getInClauseString(getUserIds(users));

				var state = conn.executeSoqlAllRows(soql, monitor);

				// Maps permission set ids to the compared users holding them; later builders use
				// it the same way.
				var assignModel = new CompareUsersPermsetAssignModel(conn, users, monitor);

				MultiMap<String, CompareUsersSetupEntityAccessItem> prosetsMap = new MultiMap<>();

				for (var rec : state.getRecords()) {
					// The users come from the assignment model keyed by the set id, not from the
					// row's AssigneeId; a null result means no compared user holds the set.
					var assignedUsers = assignModel.getAssignedUsers(rec.getString("PermissionSetId"));
					if (assignedUsers != null) {
						for (String userId : assignedUsers) {
							var entry = new CompareUsersSetupEntityAccessItem();
							entry.setAssigned(true);

							entry.setProset(getProset(conn, rec.getString("PermissionSetId")));

							prosetsMap.put(userId + "-" + rec.getString("PermissionSetId"), entry);
						}
					}
				}

				List<CompareUsersSetupEntityAccess> accessList = new ArrayList<>();

				for (String key : prosetsMap.keySet()) {
					String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
					String entityId = StringUtils.substringAfter(key, "-"); // NOSONAR

					CompareUsersSetupEntityAccess access = new CompareUsersSetupEntityAccess(conn, userId);
					access.setEntityId(entityId);
					// Resolved through the proset handler by id; null ids are logged and skipped
					// like the other setup builders.
					var setupEntity = conn.getProsetHandler().getProset(entityId);
					if (setupEntity == null) {
						logger.warn("Permset with id " + access.getEntityId() + " not found so ignorning it.");
						continue;
					}

					access.setEntityName(setupEntity.getName());
					access.setEntityLabel(Dtils.firstNotBlank(setupEntity.getLabel(), setupEntity.getName()));
					access.setAccess(prosetsMap.get(key));
					accessList.add(access);
				}

				accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getEntityName(), o2.getEntityName()));

				synchronized (items) {
					for (var access : accessList) {
						items.add(new CompareUsersItem(conn, access.getUserId(), access.getEntityName(), access));
					}
				}
			} catch (Exception e) {
				if (!e.getMessage().contains("not found")) {
					throw e;
				} // else ignore this also
			}
		});

		return new CompareUsersModel(CompareUsersEntityType.Permsets, users, Dtils.listOf(entitiesMap.values()), items);
	}

	private CompareUsersModel getUserFieldsModel(List<UserRecord> users, List<SobjectSummary> sobjs, IProgressMonitor monitor) {
		List<CompareUsersItem> items = new ArrayList<>();

		// With no users or no objects there is nothing to query, so an empty model is returned
		// before any connection is touched.
		if (Utils.initList(users).isEmpty() || Utils.initList(sobjs).isEmpty()) {
			return new CompareUsersModel(CompareUsersEntityType.Fields, users, new ArrayList<>(), items);
		}

		// Columns keyed by qualified field name such as "Account.Industry", across all selected
		// objects.
		var objectsMap = new StringMap<CompareUsersEntity>();

		runForEachConn("Get User Field Details...", users, (conn, batchUsers) -> {

			// Collects field permissions of every permission set assigned to the users, limited to
			// the selected objects' API names.
			String soql = "select PermissionsEdit, Field, ParentId, PermissionsRead, SobjectType from FieldPermissions"
					+ " where ParentId IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + Utils.getInClauseString(getUserIds(users))
					+ ")" + " and SobjectType in " + Utils.getInClauseString(Dtils.mapValues(sobjs, sobj -> sobj.getName()));
			var state = conn.executeSoqlAllRows(soql, monitor);

			var assignModel = new CompareUsersPermsetAssignModel(conn, users, monitor);

			MultiMap<String, CompareUsersFieldAccessItem> prosetsMap = new MultiMap<>();

			for (var rec : state.getRecords()) {

				String sobjName = rec.getString("SobjectType");
				String field = rec.getString("Field");

				// The Field value is qualified, e.g. "Account.Industry", so the part after the
				// first dot, "Industry", is looked up on the object's describe.
				var fieldObj = conn.getSobject(sobjName, monitor).getField(StringUtils.substringAfter(field, "."));

				// Written from parallel connection tasks, so each put is locked; the label falls
				// back to the qualified name when the field is not in the describe.
				synchronized (objectsMap) {
					objectsMap.put(field, new CompareUsersEntity(field, fieldObj != null ? fieldObj.getLabel() : field));
				}

				// Each permission row fans out to every compared user assigned that permission
				// set; rows for sets none of them hold add nothing.
				var assignedUsers = assignModel.getAssignedUsers(rec.getString("ParentId"));
				if (assignedUsers != null) {
					for (String userId : assignedUsers) {
						var entry = new CompareUsersFieldAccessItem();

						entry.setRead(rec.getBoolean("PermissionsRead"));
						entry.setEdit(rec.getBoolean("PermissionsEdit"));

						entry.setProset(getProset(conn, rec.getString("ParentId")));

						// Key userId-qualifiedField; several permission sets granting the same
						// field to one user collect under one key, each entry naming its source
						// set.
						prosetsMap.put(userId + "-" + field, entry);
					}
				}
			}

			List<CompareUsersFieldAccess> accessList = new ArrayList<>();

			for (String key : prosetsMap.keySet()) {
				// Splitting on the first dash leaves the dotted field name intact as the entity
				// part.
				String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
				String fullName = StringUtils.substringAfter(key, "-"); // NOSONAR

				CompareUsersFieldAccess access = new CompareUsersFieldAccess(conn, userId);
				access.setSobjFieldName(fullName);

				access.setAccess(prosetsMap.get(key));
				accessList.add(access);
			}

			accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getSobjFieldName(), o2.getSobjFieldName()));

			synchronized (items) {
				for (var access : accessList) {
					items.add(new CompareUsersItem(conn, access.getUserId(), access.getSobjFieldName(), access));
				}
			}
		});

		return new CompareUsersModel(CompareUsersEntityType.Fields, users, Dtils.listOf(objectsMap.values()), items);
	}

	private CompareUsersModel getUserSysPermsModel(List<UserRecord> users, IProgressMonitor monitor) {
		var entitiesMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();
		runForEachConn("Get User System Permission Details...", users, (conn, batchUsers) -> {

			// Columns are every system permission name the handler knows, each paired with its
			// display label.
			conn.getProsetHandler().getPermissionNames().stream().map(name -> new CompareUsersEntity(name, conn.getProsetHandler().getPermissionLabel(name)))
					.forEach(entity -> {
						synchronized (entitiesMap) {
							entitiesMap.put(entity.getKey(), entity);
						}
					});

			// Selects the Id plus one boolean column per permission name from every permission set
			// assigned to the users, so a single query covers all permissions.
			String soql = "select Id, " + Dtils.toSpacedCsv(conn.getProsetHandler().getPermissionNames()) + " from PermissionSet where Id IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in "
					+ Utils.getInClauseString(getUserIds(users)) + ")";

			var state = conn.executeSoqlAllRows(soql, monitor);

			var assignModel = new CompareUsersPermsetAssignModel(conn, users, monitor);

			MultiMap<String, CompareUsersSysPermsAccessItem> prosetsMap = new MultiMap<>();

			// Each permission set row is expanded over all permission names and all users holding
			// that set.
			for (var rec : state.getRecords()) {

				for (var permName : conn.getProsetHandler().getPermissionNames()) {
					var assignedUsers = assignModel.getAssignedUsers(rec.getId());
					if (assignedUsers != null) {
						for (String userId : assignedUsers) {
							var entry = new CompareUsersSysPermsAccessItem();

							entry.setProset(getProset(conn, rec.getId()));
							// The entry stores the column's flag, so false values are recorded
							// too; a user gets one entry per permission per assigned set.
							entry.setAssigned(rec.getBoolean(permName));

							// Key userId-permissionName, so entries from different sets for the
							// same permission group together.
							prosetsMap.put(userId + "-" + permName, entry);
						}
					}
				}
			}

			List<CompareUsersSysPermsAccess> accessList = new ArrayList<>();

			for (String key : prosetsMap.keySet()) {
				String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
				String permName = StringUtils.substringAfter(key, "-"); // NOSONAR

				var access = new CompareUsersSysPermsAccess(conn, userId);
				access.setEntityName(permName);
				// The label comes from the proset handler by name, not from the query.
				access.setEntityLabel(conn.getProsetHandler().getPermissionLabel(permName));

				access.setAccess(prosetsMap.get(key));
				accessList.add(access);
			}

			accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getEntityName(), o2.getEntityName()));
			synchronized (items) {
				for (var access : accessList) {
					items.add(new CompareUsersItem(conn, access.getUserId(), access.getEntityName(), access));
				}
			}
		});

		var entities = Dtils.listOf(entitiesMap.values());
		return new CompareUsersModel(CompareUsersEntityType.SystemPerms, users, entities, items);
	}

	private CompareUsersModel getUserTabsModel(List<UserRecord> users, IProgressMonitor monitor) {
		var entitiesMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();

		runForEachConn("Get User Tabs Details...", users, (conn, batchUsers) -> {

			// Columns are the tab definitions of the connection, keyed by tab name.
			List<TabRecord> tabEntities = conn.getSetupEntityHandler().getTabsDefinitions(true);
			for (var entity : tabEntities) {
				entitiesMap.put(entity.getName(), new CompareUsersEntity(entity.getName(), entity.getLabel()));
			}

			// Get the permission set ids assigned to the users
			var soqlPermIds = "SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + Utils.getInClauseString(getUserIds(users));

			// Distinct, non-null permission set ids of the users; they feed the IN clause of the
			// tab settings query below.
			var permSetIds = conn.executeSoqlAllRows(soqlPermIds, monitor).getRecords().stream().map(rec -> rec.getString("PermissionSetId"))
					.filter(Objects::nonNull).distinct().collect(Collectors.toList());

			// Reads the tab visibility each of those permission sets grants.
			String soql = "select ParentId, Name, Visibility from PermissionSetTabSetting" + " where ParentId IN " + Utils.getInClauseString(permSetIds);
			var state = conn.executeSoqlAllRows(soql, monitor);

			var assignModel = new CompareUsersPermsetAssignModel(conn, users, monitor);

			MultiMap<String, CompareUsersTabsAccessItem> prosetsMap = new MultiMap<>();

			for (var rec : state.getRecords()) {
				var assignedUsers = assignModel.getAssignedUsers(rec.getString("ParentId"));
				if (assignedUsers != null) {
					for (String userId : assignedUsers) {
						var entry = new CompareUsersTabsAccessItem();
						// The Visibility text must exactly match a TabAssignType constant name;
						// valueOf throws IllegalArgumentException otherwise, and this builder has
						// no catch for it.
						entry.setAssignType(TabAssignType.valueOf(rec.getString("Visibility")));

						entry.setProset(getProset(conn, rec.getString("ParentId")));

						// Key userId-tabName, using the Name field of the tab setting row.
						prosetsMap.put(userId + "-" + rec.getName(), entry);
					}
				}
			}

			List<CompareUsersTabsAccess> accessList = new ArrayList<>();

			for (String key : prosetsMap.keySet()) {
				String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
				String tabName = StringUtils.substringAfter(key, "-"); // NOSONAR

				CompareUsersTabsAccess access = new CompareUsersTabsAccess(conn, userId);
				access.setEntityName(tabName);
				// The tab is resolved by name; unknown names are logged and skipped, and a found
				// tab replaces the entity name with its canonical name.
				var setupEntity = conn.getSetupEntityHandler().getTabByName(access.getEntityName());
				if (setupEntity == null) {
					logger.warn("SetupEntity of type tab with name " + access.getEntityName() + " not found so ignorning it.");
					continue;
				}

				access.setEntityName(setupEntity.getName());
				access.setEntityLabel(Dtils.firstNotBlank(setupEntity.getLabel(), setupEntity.getName()));

				access.setAccess(prosetsMap.get(key));
				accessList.add(access);
			}

			accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getEntityName(), o2.getEntityName()));

			synchronized (items) {
				for (var access : accessList) {
					items.add(new CompareUsersItem(conn, access.getUserId(), access.getEntityName(), access));
				}
			}
		});

		var entities = Dtils.listOf(entitiesMap.values());
		return new CompareUsersModel(CompareUsersEntityType.Tabs, users, entities, items);
	}

	private CompareUsersModel getUserSetupEntityModel(List<UserRecord> users, IProgressMonitor monitor, CompareUsersEntityType type) {

		var entitiesMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();
		// The progress description is built from the kind's label, e.g. "Get User Apex Classes
		// Details..." for a label "Apex Classes".
		runForEachConn(new StringBuilder("Get User ").append(type.getLabel()).append(" Details...").toString(), users, (conn, batchUsers) -> {

			try {

				List<SetupEntity> entities = conn.getSetupEntityHandler().getSetupEntities(type.getSetupEntityType(), monitor);
				for (var entity : entities) {
					// Columns are keyed by full name, with the label falling back to the full name
					// when blank.
					entitiesMap.put(entity.getFullName(), new CompareUsersEntity(entity.getFullName(), Dtils.firstNotBlank(entity.getLabel(), entity.getFullName())));
				}

				// The enum constant name is compared as the SetupEntityType value, so each
				// setup-entity kind's constant name must equal the type value stored in
				// SetupEntityAccess.
				String soql = "select ParentId, SetupEntityId, SetupEntityType from SetupEntityAccess" + " where ParentId IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + Utils.getInClauseString(getUserIds(users))
						+ ") and SetupEntityType = '" + type.name() + "'";
				var state = conn.executeSoqlAllRows(soql, monitor);

				CompareUsersPermsetAssignModel assignModel = new CompareUsersPermsetAssignModel(conn, users, monitor);

				MultiMap<String, CompareUsersSetupEntityAccessItem> prosetsMap = new MultiMap<>();

				for (var rec : state.getRecords()) {
					var assignedUsers = assignModel.getAssignedUsers(rec.getString("ParentId"));
					if (assignedUsers != null) {
						for (String userId : assignedUsers) {
							var entry = new CompareUsersSetupEntityAccessItem();
							entry.setAssigned(true);

							entry.setProset(getProset(conn, rec.getString("ParentId")));

							// Key userId-setupEntityId; String.valueOf turns a null user id into
							// "null" rather than failing.
							prosetsMap.put(new StringBuilder(String.valueOf(userId)).append("-").append(rec.getString("SetupEntityId")).toString(), entry);
						}
					}
				}

				List<CompareUsersSetupEntityAccess> accessList = new ArrayList<>();

				for (String key : prosetsMap.keySet()) {
					String userId = StringUtils.substringBefore(key, "-"); // NOSONAR
					String entityId = StringUtils.substringAfter(key, "-"); // NOSONAR

					CompareUsersSetupEntityAccess access = new CompareUsersSetupEntityAccess(conn, userId);
					access.setEntityId(entityId);
					// Looked up by type and id with the progress monitor, since the handler may
					// need to fetch entities; null results are logged and skipped.
					var setupEntity = conn.getSetupEntityHandler().getSetupEntityById(type.getSetupEntityType(), access.getEntityId(), monitor);
					if (setupEntity == null) {
						logger.warn("SetupEntity of type " + type + " with id " + access.getEntityId() + " not found so ignorning it.");
						continue;
					}

					access.setEntityName(setupEntity.getName());
					access.setEntityLabel(Dtils.firstNotBlank(setupEntity.getLabel(), setupEntity.getName()));

					access.setAccess(prosetsMap.get(key));
					accessList.add(access);
				}

				accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getEntityName(), o2.getEntityName()));
				synchronized (items) {
					for (var access : accessList) {
						items.add(new CompareUsersItem(conn, access.getUserId(), access.getEntityName(), access));
					}
				}
			} catch (Exception e) {
				if (!e.getMessage().contains("not found")) {
					throw e;
				} // else ignore this also
			}
		});

		return new CompareUsersModel(type, users, Dtils.listOf(entitiesMap.values()), items);
	}

	private CompareUsersModel getUserDetailsModel(List<UserRecord> users, IProgressMonitor monitor) {
		var fieldsMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();

		runForEachConn("Get User Details...", users, (conn, batchUsers) -> {
			// The User describe supplies both the query's field list and the columns.
			var userObject = conn.getSobject("User", monitor);

			// Builds a query returning all fields of the given user records.
			String soql = ExecutionUtils.getViewFullRecordsSoql(userObject, getUserIds(users));

			var records = conn.executeSoqlAllRows(soql, monitor).getRecords();

			// Columns are every User field name, with labels; locked because connection tasks run
			// in parallel.
			synchronized (fieldsMap) {
				for (var fld : userObject.getFields()) {
					fieldsMap.put(fld.getName(), new CompareUsersEntity(fld.getName(), fld.getLabel()));
				}
			}

			synchronized (items) {
				for (var rec : records) {
					for (var fld : userObject.getFields()) {
						// One item per user per field, holding the raw field value; the record id
						// is the user id used as the item's user.
						items.add(new CompareUsersItem(conn, rec.getId(), fld.getName(), rec.getValue(fld.getName())));
					}
				}
			}
		});

		return new CompareUsersModel(CompareUsersEntityType.Details, users, Dtils.listOf(fieldsMap.values()), items);
	}

	private CompareUsersModel getUserObjectsModel(List<UserRecord> users, List<SobjectSummary> sobjs, IProgressMonitor monitor) {

		var objectsMap = new StringMap<CompareUsersEntity>();
		List<CompareUsersItem> items = new ArrayList<>();

		runForEachConn("Get User Object Details...", users, (conn, batchUsers) -> {

			// Reads all six object permission flags for every permission set assigned to the
			// users.
			String soql = "select PermissionsCreate, PermissionsDelete, PermissionsModifyAllRecords, PermissionsEdit, ParentId, PermissionsViewAllRecords, PermissionsRead, SobjectType from ObjectPermissions"
					+ " where ParentId IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + Utils.getInClauseString(getUserIds(users))
					+ ")";

			// With no objects given the filter is left off, so permissions of all objects are
			// returned.
			if (sobjs != null && !sobjs.isEmpty()) {
				soql += " and SobjectType in " + Utils.getInClauseString(Dtils.mapValues(sobjs, sobj -> sobj.getName()));
			}

			var state = conn.executeSoqlAllRows(soql, monitor);

			var assignModel = new CompareUsersPermsetAssignModel(conn, users, monitor);

			MultiMap<String, CompareUsersObjectAccessItem> prosetsMap = new MultiMap<>();

			for (var rec : state.getRecords()) {

				String sobjName = rec.getString("SobjectType");
				synchronized (objectsMap) {
					// The column label comes from the connection's object summary, falling back to
					// the API name when no summary exists.
					objectsMap.put(sobjName, new CompareUsersEntity(sobjName, conn.getSobjectSummary(sobjName) == null ? sobjName : conn.getSobjectSummary(sobjName).getLabel()));
				}

				var assignedUsers = assignModel.getAssignedUsers(rec.getString("ParentId"));
				if (assignedUsers != null) {
					for (String userId : assignedUsers) {
						var entry = new CompareUsersObjectAccessItem();
						// The Edit permission maps to the update access type; the other five flags
						// map one-to-one by name.
						entry.setAccess(ObjectAccessType.create, rec.getBoolean("PermissionsCreate"));
						entry.setAccess(ObjectAccessType.read, rec.getBoolean("PermissionsRead"));
						entry.setAccess(ObjectAccessType.update, rec.getBoolean("PermissionsEdit"));
						entry.setAccess(ObjectAccessType.delete, rec.getBoolean("PermissionsDelete"));
						entry.setAccess(ObjectAccessType.viewall, rec.getBoolean("PermissionsViewAllRecords"));
						entry.setAccess(ObjectAccessType.modifyall, rec.getBoolean("PermissionsModifyAllRecords"));

						entry.setProset(getProset(conn, rec.getString("ParentId")));

						// Key userId-objectName; several permission sets granting one object to a
						// user collect under one key.
						prosetsMap.put(userId + "-" + sobjName, entry);
					}
				}
			}

			List<CompareUsersObjectAccess> accessList = new ArrayList<>();

			for (String key : prosetsMap.keySet()) {
				String userId = StringUtils.substringBefore(key, "-");
				String sobj = StringUtils.substringAfter(key, "-");

				CompareUsersObjectAccess access = new CompareUsersObjectAccess(conn, userId);
				access.setSobjectName(sobj);

				// The label is only set when a summary exists, so objects without one keep no
				// label on the access object.
				var sum = conn.getSobjectSummary(sobj);
				if (sum != null) {
					access.setSobjectLabel(sum.getLabel());
				}

				access.setAccess(prosetsMap.get(key));
				accessList.add(access);
			}

			accessList.sort((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getSobjectName(), o2.getSobjectName()));

			synchronized (items) {
				for (var access : accessList) {
					items.add(new CompareUsersItem(conn, access.getUserId(), access.getSobjectName(), access));
				}
			}
		});

		return new CompareUsersModel(CompareUsersEntityType.Objects, users, Dtils.listOf(objectsMap.values()), items);
	}

	/**
	 * Resolves a permission set by its backing id, as found in ParentId and PermissionSetId
	 * columns.
	 */
	private Proset getProset(Connection conn, String permissionId) {
		return conn.getProsetHandler().getProsetsByBackedIdMap().get(permissionId);
	}

	/**
	 * Wraps a permission set group as a Proset carrying name, label and id, so setup-entity items
	 * can hold it like a permission set; returns null for ids not in the group map.
	 */
	private Proset getPermsetGroup(Connection conn, String groupId) {
		var group = conn.getProsetHandler().getPermsetGroupsByIdMap().get(groupId);
		if (group == null) {
			return null;
		}
		Proset proset = new Proset();

		proset.setName(group.name);
		proset.setLabel(group.label);
		proset.setId(group.id);
		return proset;
	}

	/**
	 * Same wrapping for public groups and queues, returning null when the id is not in the
	 * connection's public group map.
	 */
	private Proset getPublicGroup(Connection conn, String groupId) {
		var group = conn.getProsetHandler().getPublicGroupsByIdMap().get(groupId);
		if (group == null) {
			return null;
		}
		Proset proset = new Proset();

		proset.setName(group.name);
		proset.setLabel(group.label);
		proset.setId(group.id);
		return proset;
	}

	/**
	 * Same wrapping for permission set licenses, returning null for unknown license ids.
	 */
	private Proset getPermsetLicenseGroup(Connection conn, String groupId) {
		var group = conn.getProsetHandler().getPermsetLicensesByIdMap().get(groupId);
		if (group == null) {
			return null;
		}
		Proset proset = new Proset();

		proset.setName(group.name);
		proset.setLabel(group.label);
		proset.setId(group.id);
		return proset;
	}

	/**
	 * Maps the users to their ids in list order; the callers pass the result to
	 * Utils.getInClauseString to build the SOQL IN filters.
	 */
	private List<String> getUserIds(List<UserRecord> users) {
		return Dtils.mapValues(users, user -> user.getId());
	}
}
