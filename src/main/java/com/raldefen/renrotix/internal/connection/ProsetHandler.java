/*
 * Loads permission sets, profiles, permission set groups, public groups and permission set
 * licenses from a Salesforce org through the connection, and keeps them in lists and id maps that
 * later calls reuse. Profiles come from the same PermissionSet query as permission sets, told
 * apart by IsOwnedByProfile, and both become Proset objects. Most list getters come in three
 * forms: a no-arg form, an InProgressMonitor form that opens a progress dialog only when a query
 * is due, and a form taking force and a monitor that does the work. The assignment fetchers run in
 * a connection job and report through success and error callbacks. The save methods push a data
 * model's pending inserts and deletes, then write the resulting ids and errors back onto its
 * assignments.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.PermAssignerDataModel;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.PermAssignment;
import com.raldefen.renrotix.internal.connection.model.PermAssignmentInfo;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.prosetgroups.model.PermsetGroup;
import com.raldefen.renrotix.internal.prosetgroups.model.PermsetLicense;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;
import com.raldefen.renrotix.internal.prosetgroups.model.PublicGroup;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Each instance holds caches for the one connection it was built with; the caches are plain
 * fields, filled lazily, that stay until clearCache or a forced reload replaces them.
 */
public class ProsetHandler {

	private Connection conn;

	private List<Proset> prosets;
	/**
	 * Prosets keyed, ignoring case, by the underlying PermissionSet record id; for a profile this
	 * differs from the Proset id, which is the profile id.
	 */
	private Map<String, Proset> prosetsByBackedIdMap;

	private List<Proset> profiles;
	private Map<String, Proset> profilesMap;

	private List<Proset> permissionSets;
	private List<Proset> permLicenses;
	
	/**
	 * Distinct License.Name values found on permission sets, sorted ignoring case.
	 */
	private List<String> permSetLicenseTypes;
	private List<String> permissionNames;

	/**
	 * Permission field name to label, filled from PermissionSet field metadata and extended with
	 * derived labels for names not found there.
	 */
	private Map<String, String> permissionLabels;

	/**
	 * Prosets keyed, ignoring case, by Proset id: the profile id for profiles and the permission
	 * set id otherwise.
	 */
	private Map<String, Proset> prosetsByIdMap;

	private List<PermsetGroup> permsetGroups;
	private Map<String, PermsetGroup> permsetGroupsByIdMap;
	
	private List<PublicGroup> publicGroups;
	private Map<String, PublicGroup> publicGroupsByIdMap;
	
	private List<PermsetLicense> permsetLicenses;
	private Map<String, PermsetLicense> permsetLicensesByIdMap;
	
	public ProsetHandler(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * Drops the proset list, the permset-group list, the profiles map, both proset id maps, the
	 * permset and permset-license lists, the license-type list and the permission names, so the
	 * next getter for each of these queries or rebuilds again.
	 */
	public void clearCache() {
		this.prosets = null;
		this.permsetGroups = null;
		this.profilesMap = null;
		this.prosetsByBackedIdMap = null;
		this.prosetsByIdMap = null;
		this.permissionSets = null;
		this.permLicenses = null;
		this.permSetLicenseTypes = null;
		this.permissionNames = null;
	}
	
	public Map<String, Proset> getProsetsByBackedIdMap(){
		// Built once from the cached prosets; a later forced reload of the prosets leaves this map
		// as it was unless clearCache has run.
		if(prosetsByBackedIdMap == null) {
			prosetsByBackedIdMap = Dtils.newMapIgnoreCase();
			getProsetsInProgressMonitor(false).forEach(proset -> prosetsByBackedIdMap.put(proset.getPermsetId(), proset));
		}
		
		return prosetsByBackedIdMap;
	}

	public Map<String, Proset> getProsetsByIdMap() {
		if (prosetsByIdMap == null) {
			prosetsByIdMap = Dtils.newMapIgnoreCase();
			getProsetsInProgressMonitor(false).forEach(proset -> prosetsByIdMap.put(proset.getId(), proset));
		}
		return prosetsByIdMap;
	}

	public List<Proset> getProsets() {
		return getProsetsInProgressMonitor(false);
	}

	/**
	 * A progress dialog opens only when a query is due, that is when nothing is cached or force is
	 * true; otherwise getProsets returns the cached list and the NullProgressMonitor is never used
	 * for a query.
	 */
	public List<Proset> getProsetsInProgressMonitor(boolean force) {
		if (this.prosets == null || force) {
			return Utils.callInProgressDialog("Fetching Profiles/Permsets...", IProgressMonitor.UNKNOWN, monitor -> {
				return getProsets(force, monitor);
			});
		}
		return getProsets(force, new NullProgressMonitor());
	}
	
	public List<Proset> getProsets(boolean force, IProgressMonitor monitor) {
		if (this.prosets == null || force) {
			// One query returns both profiles and permission sets; the subquery brings each set's
			// group memberships for getPermsetGroups.
			SoqlQueryState state = conn.executeSoqlAllRows(
					new SoqlQueryState(conn,
							"select NamespacePrefix,  Description, IsCustom, License.Name, label, Name, ProfileId, Profile.Name, IsOwnedByProfile, CreatedBy.Name, CreatedDate"
									+ ", LastModifiedBy.Name, LastModifiedDate, (select id, PermissionSetGroup.MasterLabel, PermissionSetGroup.DeveloperName from PermissionSetGroupComponents)"
									+ " from PermissionSet"),
					monitor);

			this.prosets = state.getRecords().stream().map(rec -> {
				Proset set = new Proset();
				set.setConnectionId(conn.getId());
				set.setConnection(conn);
				set.setDescription(rec.getString("Description"));
				set.setNamespace(rec.getString("Namespaceprefix"));
				set.setCreatedBy(rec.getString("CreatedBy.Name"));
				set.setCreatedDate(rec.getDatetime("CreatedDate"));

				set.setModifiedBy(rec.getString("LastModifiedBy.Name"));
				set.setModifiedDate(rec.getDatetime("LastModifiedDate"));

				set.setCustom(rec.getBoolean("IsCustom"));
				set.setLicense(rec.getParentValueString("License.Name"));
				set.setPermsetId(rec.getId());
				set.setGroups(getPermsetGroups(rec));
				
				// A profile-owned permission set takes the profile's id, name and label, so
				// callers see the profile rather than its backing set; the backing set id stays in
				// permsetId.
				if (rec.getBoolean("IsOwnedByProfile")) {
					set.setId(rec.getString("ProfileId"));
					set.setName(rec.getParentValueString("Profile.Name"));
					set.setLabel(set.getName());

					// The profile named System Administrator, in any case, gets the name Admin
					// while its label keeps the original text, so getProsetByName(profile,
					// "Admin") finds it.
					if(set.getName().equalsIgnoreCase("System Administrator")) {
						set.setName("Admin");
					}
					set.setType(ProsetType.profile);
				} else {
					set.setId(rec.getId());
					set.setName(rec.getString("name"));
					set.setLabel(rec.getString("Label"));
					set.setType(ProsetType.permset);
				}
				return set;
			}).sorted((o1, o2) -> {
						return Dtils.compareStringsIgnoreCase(o1.getLabel(), o2.getLabel());
					}
			).collect(Collectors.toList());

			// Counts assignments per permission set; the group-by also carries the profile id so
			// that profile rows can be matched below.
			String prosetUsersCountSoql = "select PermissionSetId, PermissionSet.ProfileId, count(id) userscount from PermissionSetAssignment group by PermissionSetId, PermissionSet.ProfileId";
			SoqlQueryState countState = conn.executeSoqlAllRows(prosetUsersCountSoql, monitor);
			
			Map<String, Integer> countMap = new HashMap<>();
			for(SfdcRecord rec : countState.getRecords()) {
				int count = rec.getInteger("userscount");
				// Each count is stored under both ids. Example: a row for backing set S of profile
				// P with userscount 12 puts S→12 and P→12, so a profile Proset, whose id is P,
				// finds 12, and a permset Proset, whose id is S, finds its own row.
				countMap.put(rec.getString("PermissionSetId"), count);
				countMap.put(rec.getString("ProfileId"), count);
			}
			
			// The same counts, limited to active assignees.
			String prosetActiveUsersCountSoql = "select PermissionSetId, PermissionSet.ProfileId, count(id) userscount from PermissionSetAssignment where Assignee.isactive = true group by PermissionSetId, PermissionSet.ProfileId";
			SoqlQueryState activeCountState = conn.executeSoqlAllRows(prosetActiveUsersCountSoql, monitor);
			
			Map<String, Integer> activeCountMap = new HashMap<>();
			for(SfdcRecord rec : activeCountState.getRecords()) {
				int count = rec.getInteger("userscount");
				activeCountMap.put(rec.getString("PermissionSetId"), count);
				activeCountMap.put(rec.getString("ProfileId"), count);
			}
			
			// A proset with no assignment row keeps whatever default the Proset model gives its
			// two counts.
			for(Proset proset : prosets) {
				if(countMap.containsKey(proset.getId())) {
					proset.setAssignedUsersTotal(countMap.get(proset.getId()));
				}
				if(activeCountMap.containsKey(proset.getId())) {
					proset.setAssignedUsersActive(activeCountMap.get(proset.getId()));
				}
			}
			
			
		}
		return prosets;
	}

	/**
	 * Joins each group component's MasterLabel into a spaced CSV; returns null when the record
	 * carries no PermissionSetGroupComponents value, which leaves the Proset's groups null.
	 */
	private String getPermsetGroups(SfdcRecord rec) {
		SfdcRecordSet value = (SfdcRecordSet) rec.getValue("PermissionSetGroupComponents");
		if(value != null) {
			return Dtils.toSpacedCsv(value.getRecords().stream().map(it -> it.getString("PermissionSetGroup.MasterLabel")).collect(Collectors.toList()));
		}
		return null;
	}

	public List<Proset> getProfiles() {
		// Filled once from the cached prosets; clearCache leaves this list in place.
		if (this.profiles == null) {
			profiles = getProsetsInProgressMonitor(false).stream().filter(Proset::isProfile).collect(Collectors.toList());
		}
		return this.profiles;
	}

	public Map<String, Proset> getProfilesMap() {
		if (this.profilesMap == null) {
			this.profilesMap = Dtils.newMapIgnoreCase();
			getProfiles().forEach(pro -> profilesMap.put(pro.getId(), pro));
		}
		return this.profilesMap;
	}

	public List<Proset> getPermsets() {
		// Filtered once from the cached prosets, keeping their label order.
		if (this.permissionSets == null) {
			this.permissionSets = getProsetsInProgressMonitor(false).stream().filter(Proset::isPermset)
					.collect(Collectors.toList());
		}
		return this.permissionSets;
	}

	/**
	 * Queries inside a progress dialog and sets permLicenses from within the callback; only active
	 * licenses with language en_US are read, each wrapped as a Proset of type permset_license that
	 * carries id, developer name and label.
	 */
	public List<Proset> getPermSetLicenses() {
		if(permLicenses == null) {
			Utils.runInProgressDialog("Fetching Permission Set Licenses...", IProgressMonitor.UNKNOWN, monitor -> {
				String soql = "select DeveloperName, MasterLabel from PermissionSetLicense where Status = 'Active' and Language = 'en_US'";
				SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
				permLicenses = state.getRecords().stream().map(rec -> {
					Proset set = new Proset();
					set.setConnectionId(conn.getId());
					set.setConnection(conn);
					set.setId(rec.getId());
					set.setName(rec.getString("DeveloperName"));
					set.setLabel(rec.getString("MasterLabel"));
					set.setType(ProsetType.permset_license);
					return set;
				}).collect(Collectors.toList());
			});
		}
		return permLicenses;
	}
	
	public Map<String, PermsetGroup> getPermsetGroupsByIdMap(){
		if(permsetGroupsByIdMap == null) {
			permsetGroupsByIdMap = Dtils.newMapIgnoreCase();
			// Keyed by group id ignoring case and filled once from the cached group list.
			getPermsetGroupsInProgressMonitor(false).forEach(proset -> permsetGroupsByIdMap.put(proset.id, proset));
		}
		return permsetGroupsByIdMap;
	}
	
	public List<PermsetGroup> getPermsetGroupsInProgressMonitor(boolean force) {
		if (this.permsetGroups == null || force) {
			return Utils.callInProgressDialog("Fetching Permset Groups...", IProgressMonitor.UNKNOWN, monitor -> {
				return getPermSetGroups(force, monitor);
			});
		}
		return getPermSetGroups(force, new NullProgressMonitor());
	}

	public List<PermsetGroup> getPermSetGroups() {
		return getPermsetGroupsInProgressMonitor(false);
	}
	
	public List<PermsetGroup> getPermSetGroups(boolean force, IProgressMonitor monitor) {
		if(permsetGroups == null || force) {
			// Each group gets the id, DeveloperName as name and MasterLabel as label, plus the
			// connection and its id.
			SoqlQueryState state = conn.executeSoqlAllRows("select DeveloperName, Description, MasterLabel, Language, NamespacePrefix, Id"
					+ ", HasActivationRequired, Status from PermissionSetGroup", monitor);
			permsetGroups = state.getRecords().stream().map(rec -> {
				PermsetGroup set = new PermsetGroup();
				set.connectionId = conn.getId();
				set.connection = conn;
				set.id = rec.getId();
				set.name = rec.getString("DeveloperName");
				set.label = rec.getString("MasterLabel");
				return set;
			}).collect(Collectors.toList());
		}
		
		return permsetGroups;
	}
	
	public List<String> getPermSetUserLicenses() {
		if(permSetLicenseTypes == null) {
			// User license types are collected from the License field of the permission sets.
			Set<String> licenses = new TreeSet<String>();
			// Blank licenses are skipped, and the TreeSet drops duplicate names.
			getPermsets().stream()
				.filter(proset -> Dtils.isNotBlank(proset.getLicense()))
				.forEach(proset -> {
					licenses.add(proset.getLicense());
				});
			// Re-sorted ignoring case, since the TreeSet orders by case-sensitive natural order.
			permSetLicenseTypes = Dtils.listOf(licenses).stream()
					.sorted(Dtils::compareStringsIgnoreCase)
					.collect(Collectors.toList());
		}
		return permSetLicenseTypes;
	}

	/**
	 * See {@link PermAssignerDataModel} for how permission assignments are stored in client side model.
	 * @param group filter prosets based on this group if provided
	 */
	public void getPermsetAssignments(ProsetGroup group, List<UserRecord> selectedUsers, Consumer<PermAssignmentInfo> onSuccess, Consumer<Exception> onError) {
		// The job body loads prosets, so on an empty cache the proset query runs here too; a given
		// group narrows the permission sets through isProsetMatches, and profiles are always left
		// out.
		conn.runInJob("", (monitor) -> {
			monitor.beginTask("Fetching Permission Assignments...", IProgressMonitor.UNKNOWN);

			List<Proset> prosets = getProsetsInProgressMonitor(false).stream()
					.filter(proset -> proset.isPermset() && (group == null || group.isProsetMatches(proset)))
					.collect(Collectors.toList());

			// Returning early means the IN clause below is always built with at least one id.
			if (prosets.isEmpty()) {
				onSuccess.accept(new PermAssignmentInfo());
				return;
			}

			// Ids are joined into a quoted list, so ids A and B give in ('A', 'B'); only active
			// assignees and sets not owned by a profile are read.
			String soql = new StringBuilder("select AssigneeId, PermissionSetId, Id from PermissionSetAssignment "
					+ "where Assignee.IsActive = true and PermissionSet.IsOwnedByProfile = false and PermissionSetId in ('")
					.append(prosets.stream().map(ps -> ps.getId()).collect(Collectors.joining("', '"))).append("')")
					.toString();

			try {
				SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);

				List<PermAssignment> access = state.getRecords().stream().map(rec -> {
					return new PermAssignment(rec.getId(), rec.getString("AssigneeId"), rec.getString("PermissionSetId"));
				}).collect(Collectors.toList());

				PermAssignmentInfo assigns = new PermAssignmentInfo().setPermSets(prosets).setAssignments(access);
				onSuccess.accept(assigns);
			} catch (Exception e) {
				// Query and mapping failures go to onError instead of leaving the job as
				// exceptions.
				onError.accept(e);
			}
		});
	}
	
	public void getPermsetGroupsAssignments(ProsetGroup group, List<UserRecord> selectedUsers, Consumer<PermAssignmentInfo> onSuccess, Consumer<Exception> onError) {
		conn.runInJob("", (monitor) -> {
			monitor.beginTask("Fetching Permset Groups Assignments...", IProgressMonitor.UNKNOWN);

			List<PermsetGroup> prosetsGroups = getPermsetGroupsInProgressMonitor(false);

			if (prosetsGroups.isEmpty()) {
				onSuccess.accept(new PermAssignmentInfo());
				return;
			}

			// Groups are wrapped as Prosets with only name, label and id, so PermAssignmentInfo
			// holds them the same way as permission sets, and each assignment's perm id is the
			// group id.
			List<Proset> prosets = prosetsGroups.stream().map(it -> {
				Proset proset = new Proset();
				proset.setName(it.name);
				proset.setLabel(it.label);
				proset.setId(it.id);
				return proset;
			}).collect(Collectors.toList());
			
			// Same quoted IN list as for permission sets, keyed on PermissionSetGroupId and
			// limited to rows that have a group.
			String soql = new StringBuilder("select AssigneeId, PermissionSetGroupId, Id from PermissionSetAssignment "
					+ "where PermissionSetGroupId != null and Assignee.IsActive = true and PermissionSet.IsOwnedByProfile = false and PermissionSetGroupId in ('")
					.append(prosets.stream().map(ps -> ps.getId()).collect(Collectors.joining("', '"))).append("')")
					.toString();

			try {
				SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);

				List<PermAssignment> access = state.getRecords().stream().map(rec -> {
					return new PermAssignment(rec.getId(), rec.getString("AssigneeId"), rec.getString("PermissionSetGroupId"));
				}).collect(Collectors.toList());

				PermAssignmentInfo assigns = new PermAssignmentInfo().setPermSets(prosets).setAssignments(access);
				onSuccess.accept(assigns);
			} catch (Exception e) {
				onError.accept(e);
			}
		});
	}

	/**
	 * For a profile the user ids come from User records with that ProfileId; for a permission set
	 * they come from AssigneeId on its assignments. The same isProfile() check picks both the
	 * query and the field read from each row.
	 */
	public List<UserRecord> getAssignedUsers(Proset proset, boolean forceRefresh, IProgressMonitor monitor) {
		String profileSoql = new StringBuilder("select id from User where ProfileId = '").append(proset.getId())
				.append("'").toString();
		String permsetSoql = new StringBuilder(
				"select AssigneeId from PermissionSetAssignment where PermissionSetId = '").append(proset.getId())
						.append("'")
				.toString();

		SoqlQueryState state = conn.executeSoqlAllRows(proset.isProfile() ? profileSoql : permsetSoql, monitor);
		List<String> userIds = Dtils.mapValues(state.getRecords(),
				it -> proset.isProfile() ? it.getId() : it.getString("AssigneeId"));

		// Loads all ids in one call, honouring forceRefresh, before the per-id getUser lookups
		// below.
		conn.getUsersHandler().initUsers(userIds, forceRefresh, monitor);

		List<UserRecord> users = Dtils.mapValues(userIds, id -> conn.getUsersHandler().getUser(id, monitor));
		// Sorted by user name.
		Collections.sort(users, TypeUtils.compare(v -> v.getName()));

		return users;
	}

	/**
	 * Uses getPermSetLicenses, so only active en_US licenses are offered and queried.
	 */
	public void getPermLicAssignments(ProsetGroup group, List<UserRecord> selectedUsers, Consumer<PermAssignmentInfo> onSuccess, Consumer<Exception> onError) {
		conn.runInJob("", (monitor) -> {
			monitor.beginTask("Fetching Permission License Assignments...", IProgressMonitor.UNKNOWN);

			List<Proset> permLicenses = getPermSetLicenses();
			if (permLicenses.isEmpty()) {
				onSuccess.accept(new PermAssignmentInfo());
				return;
			}

			String soql = new StringBuilder(
					"select Id, PermissionSetLicenseId, AssigneeId from PermissionSetLicenseAssign where Assignee.IsActive = true and PermissionSetLicenseId in ('")
							.append(permLicenses.stream().map(ps -> ps.getId()).collect(Collectors.joining("', '")))
							.append("')")
					.toString();

			try {
				SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);

				List<PermAssignment> assignments = state.getRecords().stream().map(rec -> {
					return new PermAssignment(rec.getId(), rec.getString("AssigneeId"),
							rec.getString("PermissionSetLicenseId"));
				}).collect(Collectors.toList());

				onSuccess.accept(new PermAssignmentInfo().setPermSets(permLicenses).setAssignments(assignments));
			} catch (Exception e) {
				onError.accept(e);
			}
		});
	}

	/**
	 * The three save methods differ only in the sObject written and the field holding the perm id;
	 * group assignments are PermissionSetAssignment rows with PermissionSetGroupId set.
	 */
	public void savePermsetAssigns(PermAssignerDataModel model, IProgressMonitor monitor) {
		savePermAssigns(model, "PermissionSetAssignment", "PermissionSetId", monitor);
	}
	
	public void savePermLicAssigns(PermAssignerDataModel model, IProgressMonitor monitor) {
		savePermAssigns(model, "PermissionSetLicenseAssign", "PermissionSetLicenseId", monitor);
	}
	
	public void savePermsetGroupAssigns(PermAssignerDataModel model, IProgressMonitor monitor) {
		savePermAssigns(model, "PermissionSetAssignment", "PermissionSetGroupId", monitor);
	}
	
	private void savePermAssigns(PermAssignerDataModel model, String sobject, String permIdField, IProgressMonitor monitor) {
		// Maps each outgoing record's internal id back to its model assignment, so results can be
		// written onto it after the calls.
		Map<String, PermAssignment> recInternalIdToPermAssignMap = new HashMap<String, PermAssignment>();
		
		// New rows are assignments that have no Salesforce id and are not marked deleted.
		List<SfdcRecord> toBeInserted = model.getCurrentAssignments().stream()
				.filter(assign -> assign.getId() == null && !assign.isDeleted())
				.map(assign -> {
					SfdcRecord record = new SfdcRecord().setNew(true)
					.setField("assigneeid", assign.getAssigneeId())
					.setField(permIdField, assign.getPermId());

					recInternalIdToPermAssignMap.put(record.getInternalId(), assign);
					
					return record;
				}).collect(Collectors.toList());
				
		// Only assignments with an id that are marked deleted are removed. Example: an assignment
		// with no id that is marked deleted is neither inserted nor deleted, and one with an id
		// that is not deleted is left unchanged.
		List<SfdcRecord> toBeDeleted = model.getCurrentAssignments().stream()
				.filter(assign -> assign.getId() != null && assign.isDeleted())
				.map(assign -> {
					SfdcRecord record = new SfdcRecord().setId(assign.getId());
					recInternalIdToPermAssignMap.put(record.getInternalId(), assign);
					return record;
				}).collect(Collectors.toList());
		
		// Deletes are sent before inserts, and each call is skipped when its list is empty.
		if(!toBeDeleted.isEmpty()) {
			conn.deleteRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), toBeDeleted), monitor);
		}
		
		if(!toBeInserted.isEmpty()) {
			conn.insertRecords(new SfdcRecordSet(conn.getSobject(sobject, monitor), toBeInserted), monitor);
		}
		
		// Each record's errors replace its assignment's errors, and a successful insert gives the
		// assignment its new id, so a later save will not insert it again.
		for(SfdcRecord rec : toBeInserted) {
			recInternalIdToPermAssignMap.get(rec.getInternalId()).setErrors(rec.getErrors());
			if(!rec.isErrored()) {
				recInternalIdToPermAssignMap.get(rec.getInternalId()).setId(rec.getId());
			}
		}
		// Deleted assignments get only the errors; their id and deleted flag stay as they were.
		for(SfdcRecord rec : toBeDeleted) {
			recInternalIdToPermAssignMap.get(rec.getInternalId()).setErrors(rec.getErrors());
		}
	}

	/**
	 * Takes the PermissionSet fields whose name starts with permissions in any case, sorted
	 * ignoring case; the list stays cached until clearCache.
	 */
	public List<String> getPermissionNames() {
		if (permissionNames == null) {
			permissionNames = conn.getSobjectInProgress("PermissionSet").getFields().stream()
					.filter(fld -> fld.getName().toLowerCase().startsWith("permissions"))
					.map(fld -> fld.getName())
					.sorted(Dtils::compareStringsIgnoreCase)
					.collect(Collectors.toList());
		}

		return permissionNames;
	}

	/**
	 * Labels come from the same PermissionSet field metadata on the first call. A name not found
	 * there gets a label from Utils.toLabel, which is stored too, so later calls for that name
	 * skip the conversion; clearCache leaves this map in place.
	 */
	public String getPermissionLabel(String name) {
		if (permissionLabels == null) {
			permissionLabels = Dtils.newMapIgnoreCase();

			SobjectDetails details = conn.getSobjectInProgress("PermissionSet");

			details.getFields().stream().filter(fld -> fld.getName().toLowerCase().startsWith("permissions"))
					.forEach(fld -> permissionLabels.put(fld.getName(), fld.getLabel()));
		}

		String label = permissionLabels.get(name);
		if (label == null) {
			label = Utils.toLabel(name);
			permissionLabels.put(name, label);
		}

		return label;
	}

	/**
	 * Looks up by Proset id ignoring case, using the profile id for profiles and the permission
	 * set id otherwise; returns null when absent.
	 */
	public Proset getProset(String prosetId) {
		return this.getProsetsByIdMap().get(prosetId);
	}

	/**
	 * Matches on type and on the exact, case-sensitive name; returns the first match in label
	 * order, or null.
	 */
	public Proset getProsetByName(ProsetType type, String name) {
		return this.getProsetsInProgressMonitor(false).stream()
				.filter(proset -> proset.getType() == type && proset.getName().equals(name)).findFirst().orElse(null);

	}

	/**
	 * Profiles are rejected with a BusinessException before any query runs.
	 */
	public void unassignUsers(Proset proset, List<String> userIds, IProgressMonitor monitor) {
		if (proset.isProfile()) {
			throw new BusinessException("Cannot unassign from Profile " + proset.getLabel());
		}

		// Finds the assignment rows linking any of the given users to this set;
		// Dtils.joinAsInClause supplies the id list that follows in.
		String soql = new StringBuilder("select id from PermissionSetAssignment where assigneeid in ")
				.append(Dtils.joinAsInClause(userIds))
				.append(" and PermissionSetId = '").append(proset.getId()).append("'").toString();
		SoqlQueryState assignments = conn.executeSoqlAllRows(soql, monitor);

		// Nothing is deleted when none of the users held the set.
		if (!assignments.getRecords().isEmpty()) {
			conn.deleteRecords(new SfdcRecordSet(
					conn.getSobject("PermissionSetAssignment", monitor), 
					assignments.getRecords()),
					monitor);
		}
	}

	/**
	 * The map is rebuilt on every call from getPublicGroupsInProgressMonitor.
	 */
	public Map<String, PublicGroup> getPublicGroupsByIdMap() {
		publicGroupsByIdMap = Dtils.newMapIgnoreCase();
		getPublicGroupsInProgressMonitor(false).forEach(proset -> publicGroupsByIdMap.put(proset.id, proset));
		return publicGroupsByIdMap;
	}

	public List<PublicGroup> getPublicGroupsInProgressMonitor(boolean force) {
		if (this.permsetGroups == null || force) {
			return Utils.callInProgressDialog("Fetching Public Groups...", IProgressMonitor.UNKNOWN, monitor -> {
				return getPublicGroups(force, monitor);
			});
		}
		return getPublicGroups(force, new NullProgressMonitor());
	}

	public List<PublicGroup> getPublicGroups() {
		return getPublicGroupsInProgressMonitor(false);
	}
	
	/**
	 * Queries every Group row on each call, whatever force is, and replaces publicGroups;
	 * DeveloperName becomes the name, Name the label, and Type is kept.
	 */
	public List<PublicGroup> getPublicGroups(boolean force, IProgressMonitor monitor) {
		String soql = "select DeveloperName, Email, Id, DoesIncludeBosses, Name, OwnerId, RelatedId, QueueRoutingConfigId, DoesSendEmailToMembers, Type from Group";
		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
		
		publicGroups = state.getRecords().stream().map(rec -> {
			PublicGroup set = new PublicGroup();
			set.connectionId = conn.getId();
			set.connection = conn;
			set.id = rec.getId();
			set.name = rec.getString("DeveloperName");
			set.label = rec.getString("Name");
			set.type = rec.getString("Type");
			return set;
		}).collect(Collectors.toList());
		
		return publicGroups;
	}
	
	public Map<String, PermsetLicense> getPermsetLicensesByIdMap(){
		if(this.permsetLicensesByIdMap == null) {
			permsetLicensesByIdMap = Dtils.newMapIgnoreCase();
			getPermsetLicensesInProgressMonitor(false).forEach(proset -> permsetLicensesByIdMap.put(proset.id, proset));
		}

		return permsetLicensesByIdMap;
	}
	
	public List<PermsetLicense> getPermsetLicensesInProgressMonitor(boolean force) {
		if (this.permsetLicenses == null || force) {
			return Utils.callInProgressDialog("Fetching Permset Licenses...", IProgressMonitor.UNKNOWN, monitor -> {
				return getPermsetLicenses(force, monitor);
			});
		}
		return getPermsetLicenses(force, new NullProgressMonitor());
	}
	
	public List<PermsetLicense> getPermsetLicenses() {
		return getPermsetLicensesInProgressMonitor(false);
	}
	
	/**
	 * Unlike getPermSetLicenses, this reads all active licenses with no language filter and yields
	 * PermsetLicense objects, cached in their own field.
	 */
	public List<PermsetLicense> getPermsetLicenses(boolean force, IProgressMonitor monitor) {
		if(this.permsetLicenses == null || force) {
			String soql = "select DeveloperName, MasterLabel, Id from PermissionSetLicense where status = 'Active'";
			SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);
			
			this.permsetLicenses = state.getRecords().stream().map(rec -> {
				PermsetLicense set = new PermsetLicense();
				set.connectionId = conn.getId();
				set.connection = conn;
				set.id = rec.getId();
				set.name = rec.getString("DeveloperName");
				set.label = rec.getString("MasterLabel");
				return set;
			}).collect(Collectors.toList());
		}
		
		return this.permsetLicenses;
	}
	
}
