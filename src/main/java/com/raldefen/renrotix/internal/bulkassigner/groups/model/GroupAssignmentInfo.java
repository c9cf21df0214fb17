/*
 * Pairs a list of group assignments with the group records they refer to; both lists start empty,
 * and the fluent setters swap in whole lists.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups.model;

import com.raldefen.renrotix.internal.connection.model.query.GroupRecord;

import java.util.ArrayList;
import java.util.List;

public class GroupAssignmentInfo {
	private List<GroupAssignment> assignments = new ArrayList<>();
	private List<GroupRecord> groups = new ArrayList<>();

	public List<GroupRecord> getGroups() {
		return groups;
	}

	public GroupAssignmentInfo setGroups(List<GroupRecord> groups) {
		this.groups = groups;
		return this;
	}

	public List<GroupAssignment> getAssignments() {
		return assignments;
	}

	public GroupAssignmentInfo setAssignments(List<GroupAssignment> assigns) {
		this.assignments = assigns;
		return this;
	}

}
