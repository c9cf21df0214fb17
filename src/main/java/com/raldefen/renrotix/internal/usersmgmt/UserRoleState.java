/*
 * Holds a flat list of role records and lazily builds two views of it, each built once and then
 * cached: a case-insensitive id lookup and a parent/child tree. getRolesTree uses the id lookup to
 * attach each role under its parent, then updates cumulative child counts starting from each root.
 * Because both views are cached, later changes to the list are not reflected in them.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.usersmgmt.model.UserRoleRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserRoleState {
	private List<UserRoleRecord> roles;
	private List<UserRoleRecord> rootRoles;
	private Map<String, UserRoleRecord> roleByIdMap;
	
	public UserRoleState(List<UserRoleRecord> roles) {
		this.roles = roles;
	}
	
	public UserRoleRecord getRoleById(String id) {
		if(Dtils.isBlank(id)) return null;
		
		return getRoleByIdMap().get(id);
	}
	
	public List<UserRoleRecord> getRolesTree() {
		// The tree is built only on the first call, so repeated calls do not attach the same
		// children again.
		if(rootRoles == null) {
			rootRoles = new ArrayList<>();
			for(UserRoleRecord r: roles) {
				if(Dtils.isBlank(r.getParentRoleId())) {
					rootRoles.add(r);
				} else {
					UserRoleRecord parentRole = getRoleByIdMap().get(r.getParentRoleId());
					if(parentRole != null) {
						parentRole.addChild(r);
					} else {
						// A role whose parent id matches no role is neither a root nor anyone's
						// child, so it is left out of the returned tree.
						System.out.println("Parent role is null " + r);
					}
				}
			}
			
			for(UserRoleRecord r: rootRoles)
				r.updateCumulativeChildrenCount();
		}
		return rootRoles;
	}

	private Map<String, UserRoleRecord> getRoleByIdMap() {
		if(roleByIdMap == null) {
			// Keys match ignoring case, roles with a blank id are skipped, and for duplicate ids
			// the later role replaces the earlier one.
			roleByIdMap = Dtils.newMapIgnoreCase();
			for(UserRoleRecord r: roles) {
				if(!Dtils.isBlank(r.getId()))
					roleByIdMap.put(r.getId(), r);
			}
		}
		
		return roleByIdMap;
	}

	public List<UserRoleRecord> getRoles() {
		return roles;
	}
	
	public void updateAssignedUsers(List<UserRecord> users) {
		// Counts are reset first so that repeated calls recount from zero instead of adding to old
		// totals.
		for(UserRoleRecord role: roles) {
			role.setAssignedUsers(0);
		}
		
		for(UserRecord user: users) {
			// Users whose role id is blank or matches no role are not counted.
			UserRoleRecord role = getRoleById(user.getRoleId());
			if(role != null) role.incrementAssignedUsers();
		}
	}
}
