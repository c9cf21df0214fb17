/*
 * Holds the user records of one load and indexes them by id for direct lookup. The two
 * permission-set multimaps are not built here. Callers attach them afterwards through the
 * chainable setters, and getAssignedUsers reads the permission-set-to-users map, so that setter
 * must run before the first lookup.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.MultiMap;

import java.util.List;
import java.util.Map;

public class UsersModel {
	private List<UserRecord> users;
	private List<String> userIds;
	
	private Map<String, UserRecord> usersMap; 
	
	private MultiMap<String, String> userToPermSetsMap;
	private MultiMap<String, String> permSetToUsersMap;
		
	public UsersModel(List<UserRecord> users) {
		this.users = users;
		
		this.userIds = Dtils.mapValues(users, v -> v.getId());
		// Key matching follows Dtils.newMapIgnoreCase. If two records share an id, put keeps the
		// later one in the list.
		this.usersMap = Dtils.newMapIgnoreCase();		
		
		for (UserRecord u: users) {
			this.usersMap.put(u.getId(), u);
		}		
	}
	
	
	public List<UserRecord> getUsers() {
		return users;
	}

	public List<String> getUserIds() {
		return userIds;
	}
	
	public UserRecord getUser(String id) {
		return usersMap.get(id);
	}
	
	/**
	 * Relies on setPermSetToUsersMap having been called, because the field stays null until then.
	 */
	public List<String> getAssignedUsers(String permSetId) {
		return permSetToUsersMap.get(permSetId);
	}
	
	public MultiMap<String, String> getUserToPermSetsMap() {
		return userToPermSetsMap;
	}
	public UsersModel setUserToPermSetsMap(MultiMap<String, String> userToPermSetsMap) {
		this.userToPermSetsMap = userToPermSetsMap;
		return this;
	}
	public MultiMap<String, String> getPermSetToUsersMap() {
		return permSetToUsersMap;
	}
	public UsersModel setPermSetToUsersMap(MultiMap<String, String> permSetToUsersMap) {
		this.permSetToUsersMap = permSetToUsersMap;
		return this;
	}
}
