/*
 * Role record that also forms a tree node, holding its child roles, a count of assigned users, and
 * a count of all roles below it.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;

public class UserRoleRecord extends SfdcRecord implements ChildrenProvider<UserRoleRecord> {

	private int assignedUsers;

	private List<UserRoleRecord> children = new ArrayList<>();
	
	// Number of all children including children of this role
	private int cumulativeChildrenCount = 0;
	
	@Override
	public List<UserRoleRecord> getChildren() {
		return children;
	}
	
	public void setSearcher(Searcher searcher) {
		
	}
	
	public String getParentRoleId() {
		return getString("ParentRoleId");
	}
	
	public void addChild(UserRoleRecord child) {
		children.add(child);
	}
	
	public int getAssignedUsers() {
		return assignedUsers;
	}
	
	public UserRoleRecord setAssignedUsers(int assignedUsers) {
		this.assignedUsers = assignedUsers;
		return this;
	}
	
	public void incrementAssignedUsers() {
		this.assignedUsers ++;
	}

	public int getCumulativeChildrenCount() {
		return cumulativeChildrenCount;
	}
	
	/**
	 * Recomputes the count for every descendant on the way down. For example, child A with one
	 * child of its own adds 1 + 1 = 2, and childless child B adds 0 + 1 = 1, for a total of 3.
	 */
	public int updateCumulativeChildrenCount() {		
		cumulativeChildrenCount = 0;
		
		for (UserRoleRecord r: children) {
			cumulativeChildrenCount += calculateCount(r);
		}
		
		return cumulativeChildrenCount;
	}

	private int calculateCount(UserRoleRecord role) {		
		return role.updateCumulativeChildrenCount() + 1;
	}

	
	@Override
	public String getDeveloperName() {
		return getString("DeveloperName");
	}
	
}
