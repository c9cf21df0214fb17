package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.groups.model.GroupAssignment;
import com.raldefen.renrotix.internal.bulkassigner.groups.model.GroupAssignmentInfo;
import com.raldefen.renrotix.internal.compareusers.CompareUsersEntityType;
import com.raldefen.renrotix.internal.connection.model.query.GroupRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Per-connection reading and saving of public group and queue memberships (GroupMember records)
 * of users. The list of groups is cached until clearCache.
 */
public class GroupsHandler {

	private Connection conn;
	private List<GroupRecord> groups;

	public GroupsHandler(Connection conn) {
		this.conn = conn;
	}

	public void clearCache() {
		groups = null;
	}

	/**
	 * Public groups (type Regular) or queues, depending on type, with the memberships the given
	 * users have in them.
	 */
	public GroupAssignmentInfo getGroupAssignments(CompareUsersEntityType type, List<UserRecord> users, IProgressMonitor monitor) {
		String groupType = type == CompareUsersEntityType.Queues ? "Queue" : "Regular";
		List<GroupRecord> typeGroups = getGroups(monitor).stream()
				.filter(group -> groupType.equalsIgnoreCase(group.getType()))
				.collect(Collectors.toList());
		GroupAssignmentInfo info = new GroupAssignmentInfo().setGroups(typeGroups);
		if (users.isEmpty() || typeGroups.isEmpty()) {
			return info;
		}
		String soql = "select Id, GroupId, UserOrGroupId from GroupMember where Group.Type = '" + groupType
				+ "' and UserOrGroupId in " + Utils.getInClauseString(Dtils.mapValues(users, user -> user.getId()));
		return info.setAssignments(conn.executeSoqlAllRows(soql, monitor).getRecords().stream()
				.map(rec -> new GroupAssignment(rec.getId(), rec.getString("UserOrGroupId"), rec.getString("GroupId")))
				.collect(Collectors.toList()));
	}

	/**
	 * New assignments are inserted and deleted ones removed; the others are left alone. Errors of
	 * each record are copied back to its assignment, and inserted ones get their new id.
	 */
	public void saveGroupAssignments(List<GroupAssignment> assignments, IProgressMonitor monitor) {
		Map<String, GroupAssignment> assignByRecordId = new HashMap<>();
		List<SfdcRecord> inserts = assignments.stream()
				.filter(assign -> assign.getId() == null && !assign.isDeleted())
				.map(assign -> {
					SfdcRecord rec = new SfdcRecord().setNew(true)
							.setField("UserOrGroupId", assign.getAssigneeId())
							.setField("GroupId", assign.getGroupId());
					assignByRecordId.put(rec.getInternalId(), assign);
					return rec;
				}).collect(Collectors.toList());
		List<SfdcRecord> deletes = assignments.stream()
				.filter(assign -> assign.getId() != null && assign.isDeleted())
				.map(assign -> {
					SfdcRecord rec = new SfdcRecord().setId(assign.getId());
					assignByRecordId.put(rec.getInternalId(), assign);
					return rec;
				}).collect(Collectors.toList());

		// Deletes first, so a membership removed and added again does not collide with itself
		if (!deletes.isEmpty()) {
			conn.deleteRecords(new SfdcRecordSet(conn.getSobject("GroupMember", monitor), deletes), monitor);
		}
		if (!inserts.isEmpty()) {
			conn.insertRecords(new SfdcRecordSet(conn.getSobject("GroupMember", monitor), inserts), monitor);
		}
		for (SfdcRecord rec : inserts) {
			GroupAssignment assign = assignByRecordId.get(rec.getInternalId()).setErrors(rec.getErrors());
			if (!rec.isErrored()) {
				assign.setId(rec.getId());
			}
		}
		deletes.forEach(rec -> assignByRecordId.get(rec.getInternalId()).setErrors(rec.getErrors()));
	}

	private List<GroupRecord> getGroups(IProgressMonitor monitor) {
		if (groups == null) {
			groups = conn.executeSoqlAllRows("select Id, Name, DeveloperName, Type from Group where Type in ('Regular', 'Queue') order by Name", monitor)
					.getRecords().stream().map(rec -> (GroupRecord) rec).collect(Collectors.toList());
		}
		return groups;
	}
}
