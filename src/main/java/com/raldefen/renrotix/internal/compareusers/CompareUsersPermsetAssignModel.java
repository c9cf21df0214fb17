/*
 * Loads the permission set assignments of the given users on one connection with a single SOQL
 * query. It indexes them both from user to permission sets and from permission set to users. Only
 * users passed to the constructor can appear in the results.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.MultiMap;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CompareUsersPermsetAssignModel {
	private MultiMap<String, String> userToPermSetsMap;
	private MultiMap<String, String> permSetToUsersMap;
	
	public CompareUsersPermsetAssignModel(Connection conn, List<UserRecord> users, IProgressMonitor monitor) {
		List<String> userIds = Dtils.mapValues(users, u -> u.getId());
		String soqlPermSetAssigns = "SELECT AssigneeId, PermissionSetId FROM PermissionSetAssignment "
				+ "WHERE AssigneeId in " + Utils.getInClauseString(userIds);
		SoqlQueryState usersPermState = conn.executeSoqlAllRows(soqlPermSetAssigns, monitor);
		this.userToPermSetsMap = new MultiMap<>();
		this.permSetToUsersMap = new MultiMap<>();
		// Each assignment record is added to both maps, so the two maps describe the same pairs in
		// opposite directions.
		usersPermState.getRecords().forEach(rec -> {
			userToPermSetsMap.put(rec.getString("AssigneeId"), rec.getString("PermissionSetId"));
			permSetToUsersMap.put(rec.getString("PermissionSetId"), rec.getString("AssigneeId"));
		});
	}
	
	/**
	 * Returns the ids, from the users given to the constructor, that are assigned the permission
	 * set.
	 */
	public List<String> getAssignedUsers(String permsetId) {
		return permSetToUsersMap.get(permsetId);
	}
}
