/*
 * Holds the editable user-by-group assignment matrix behind the group assigner grid. Users form
 * rows and groups form columns, and both come from filtered lists, so every cell index refers to
 * the current filtered view rather than to the full lists. Assignments sit in two maps keyed by
 * user id and group id. The current map takes edits. The initial map keeps deep-cloned snapshots
 * that show which cells differ from the last load or save. After a save, clearUpdateFlags makes
 * the current state the new baseline.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.groups.model.GroupAssignment;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.connection.model.query.GroupRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.usersmgmt.UserFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupAssignerDataModel {
	/**
	 * Maps license codes to the names returned by getUserLicense.
	 */
	private Map<String, String> licenseMap = Dtils.mapOf("Standard", "Salesforce", 
			"PowerPartner", "Gold Partner", "CsnOnly", "Chatter Free", "Guest", "Chatter External");

	/**
	 * Working copy of assignments; a saved membership to be removed stays here with its id and the
	 * deleted flag set.
	 */
	private Map<String, GroupAssignment> currentAssignsMap = Dtils.newMapIgnoreCase();

	/**
	 * Snapshot of each assignment as last loaded or saved. It holds deep clones, so edits to
	 * current entries never reach it.
	 */
	private Map<String, GroupAssignment> initialAssignsMap = Dtils.newMapIgnoreCase();

	private List<GroupRecord> allGroups;
	private List<GroupRecord> groups;
	private List<UserRecord> allUsers;
	private List<UserRecord> users;
	private UserFilters userFilters;
	
	private Searcher searcher  = new Searcher(false);

	public GroupAssignerDataModel(List<UserRecord> allUsers, List<GroupRecord> allGroups, 
			List<GroupAssignment> assignments) {
		this.allUsers = allUsers;
		this.users = allUsers;
		this.allGroups = allGroups.stream().sorted(TypeUtils.compare(SfdcRecord::getName)).collect(Collectors.toList());
		this.groups = allGroups;
		
		// Each loaded assignment goes into both maps, the initial one as a deep clone, so a
		// freshly built model reports no cell as updated.
		for (GroupAssignment assignment: assignments) {
			String key = getMapKey(assignment.getAssigneeId(), assignment.getGroupId());
			currentAssignsMap.put(key, assignment);
			initialAssignsMap.put(key, JsonMapper.INSTANCE.deepClone(assignment));
		}
	}
	
	public void filterGroups(String query) {
		// A null query becomes empty before it is handed to the searcher.
		String fquery = Dtils.firstNotNull(query, "");
		searcher.setQuery(fquery);
		this.groups = allGroups.stream().filter(v -> isGroupFiltered(v)).collect(Collectors.toList());
	}
	
	private boolean isGroupFiltered(GroupRecord group) {
		return searcher.isMatches(group.getDisplayLabel());
	}

	public void filterUsers(UserFilters userFilters) {
		this.userFilters = userFilters;
		// The query is lowercased once here and compared with the lowercased display label in
		// isUserFiltered, so matching ignores case; for example, "ann" matches a user named Anna.
		String fquery = Dtils.firstNotNull(userFilters.getQuery(), "").toLowerCase();

		users = allUsers.stream().filter(user -> isUserFiltered(user, fquery))
				.collect(Collectors.toList());
	}
	
	private boolean isUserFiltered(UserRecord user, String query) {
		// An empty license set lets every license through; otherwise the user's raw license code
		// must be in the set. A blank query skips the text test.
		if (!userFilters.getLicenses().isEmpty() && !userFilters.getLicenses().contains(user.getLicense()))
			return false;
		if (Dtils.isNotBlank(query) && !getUserDisplayLabel(user).toLowerCase().contains(query)) {
			return false;
		}
		return true;
	}
	

	public AssignType getAssign(int columnIndex, int rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		GroupRecord group = groups.get(columnIndex);
		
		GroupAssignment assign = currentAssignsMap.get(getMapKey(user, group));
		// A membership flagged deleted shows as unassigned even though it still sits in the
		// current map.
		if (assign != null && !assign.isDeleted())
			return AssignType.assigned;
		return AssignType.unassigned;
	}
	
	private String getMapKey(SfdcRecord user, GroupRecord group) {
		// Key example: user U1 and group G1 give "U1-G1".
		return user.getId() + "-" + group.getId();
	}	

	private String getMapKey(String userId, String permId) {
		return userId + "-" + permId;
	}


	public void setAssignment(int columnIndex, int rowIndex, AssignType type) {
		SfdcRecord user = users.get(rowIndex);
		GroupRecord group = groups.get(columnIndex);
		
		String key = getMapKey(user, group);
		GroupAssignment assign = currentAssignsMap.get(key);
		// With no entry yet, assigning creates a new assignment, while unassigning does nothing
		// and creates no entry.
		if (assign == null) {
			if (type != AssignType.unassigned) {
				assign = new GroupAssignment(user.getId(), group.getId());
				currentAssignsMap.put(key, assign);
			}
		} else {
			if (type == AssignType.unassigned) {
				// An entry without an id was never saved, so it is simply dropped. A saved one is
				// kept and flagged deleted so the save can remove it.
				if (assign.getId() == null)
					currentAssignsMap.remove(key);
				else 
					assign.setDeleted(true);
			} else {
				// Re-assigning a cell flagged deleted only clears the flag, which restores the
				// saved membership.
				assign.setDeleted(false);
			}
		}
		// Any edit clears stale save errors on the touched cell.
		if (assign != null)
			assign.clearErrors();
	}

	public boolean isUpdated(int columnIndex, int rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		GroupRecord group = groups.get(columnIndex);
		return isUpdated(user, group);
	}
	
	private boolean isUpdated(SfdcRecord user, GroupRecord group) {
		String key = getMapKey(user, group);
		GroupAssignment currentAssign = currentAssignsMap.get(key);
		GroupAssignment initialAssign = initialAssignsMap.get(key);
		// Only presence and the deleted flag are compared. A cell counts as updated when exactly
		// one map has an entry or when the two flags differ.
		if (initialAssign == null && currentAssign == null)
			return false;
		if (initialAssign == null || currentAssign == null)
			return true;
		if (initialAssign.isDeleted() != currentAssign.isDeleted())
			return true;
		return false;
	}

	public String getTooltip(int colIndex, int rowIndex) {
		GroupAssignment assign = getCurrentAssignment(colIndex, rowIndex);
		if (assign == null) {
			return null;
		}
		if (!assign.getErrors().isEmpty()) {
			return assign.getErrors().toString();
		}
		isUpdated(colIndex, rowIndex);
		return null;
	}

	private GroupAssignment getCurrentAssignment(int colIndex, int rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		GroupRecord group = groups.get(colIndex);
		String key = getMapKey(user, group);
		return currentAssignsMap.get(key);
	}

	public void resetAssignment(Integer columnIndex, Integer rowIndex) {
		SfdcRecord user = users.get(rowIndex);
		GroupRecord group = groups.get(columnIndex);
		String key = getMapKey(user, group);
		
		currentAssignsMap.remove(key);		// reset current assignment or remove
		
		// Restoring a deep clone keeps later edits out of the snapshot. A cell with no snapshot
		// stays empty, which undoes a new assignment.
		GroupAssignment groupAssignment = initialAssignsMap.get(key);
		if (groupAssignment != null) {
			currentAssignsMap.put(key, JsonMapper.INSTANCE.deepClone(groupAssignment));
		}
	}

	public boolean anyUpdated() {
		return !getUpdated().isEmpty();
	}

	public void clearErrors() {
		for (GroupAssignment assign: currentAssignsMap.values()) {
			assign.clearErrors();
		}
	}

	public void clearUpdateFlags() {
		// Assignments that failed to save are skipped, so they stay pending and keep their error
		// highlight.
		for (GroupAssignment assign: Dtils.listOf(currentAssignsMap.values())) {
			if (assign.isErrored())
				continue;
			String key = getMapKey(assign.getAssigneeId(), assign.getGroupId());
			if (assign.isDeleted()) {
				initialAssignsMap.remove(key);		// drop deleted assignments from both maps
				currentAssignsMap.remove(key);
				continue;
			}
			// A saved assignment becomes the new baseline, so its cell no longer counts as
			// updated.
			initialAssignsMap.put(key, JsonMapper.INSTANCE.deepClone(assign));
		}
	}

	public List<GroupRecord> getGroups() {
		return groups;
	}

	public List<UserRecord> getUsers() {
		return users;
	}

	public String getUserLicense(UserRecord user) {
		String license = user.getLicense();
		// For example, license "Guest" gives "Chatter External", while an unmapped code is
		// returned unchanged.
		return Dtils.firstNotBlank(licenseMap.get(license), license);
	}

	public String getUserDisplayLabel(UserRecord user) {
		// The label spans two lines: the name, then the username and raw license code in brackets.
		// User filtering searches this same text.
		return user.getName() + "\n" + "(" + user.getString("username") + " - " + user.getLicense() + ")";
	}

	public List<GroupAssignment> getCurrentAssignments() {
		return Dtils.listOf(currentAssignsMap.values());
	}

	public boolean hasErrors(int columnIndex, int rowIndex) {
		// Negative indexes return false before any list lookup, so an index of -1 does not throw.
		if (rowIndex < 0 || columnIndex < 0)
			return false;
		GroupRecord group = groups.get(columnIndex);
		SfdcRecord user = users.get(rowIndex);
		String key = getMapKey(user, group);
		GroupAssignment currentAssign = currentAssignsMap.get(key);

		if (currentAssign != null && !currentAssign.getErrors().isEmpty())
			return true;
		return false;
	}

	public boolean hasAnyErrors() {
		return currentAssignsMap.values().stream().filter(assign -> !assign.getErrors().isEmpty()).findFirst().isPresent();
	}

	public List<String> getErrors(int colIndex, int rowIndex) {
		GroupAssignment assign = getCurrentAssignment(colIndex, rowIndex);
		return assign == null ? new ArrayList<>() :  assign.getErrors();
	}

	/**
	 * Returns the assignments that are new (no id yet) or marked as deleted.
	 */
	public List<GroupAssignment> getUpdated() {
		List<GroupAssignment> updated = new ArrayList<>();
		for (String key: currentAssignsMap.keySet()) {
			GroupAssignment assign = currentAssignsMap.get(key);
			if (assign.isDeleted() || assign.getId() == null) {
				updated.add(assign);
			}
		}
		return updated;
	}
}
