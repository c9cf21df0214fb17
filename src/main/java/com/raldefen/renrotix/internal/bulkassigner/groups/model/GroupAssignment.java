/*
 * Mutable record of one assignee-to-group link, carrying an optional record id, a deleted flag and
 * a list of error messages; every setter returns the same object, so calls can be chained.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups.model;

import java.util.ArrayList;
import java.util.List;

public class GroupAssignment {
	private String id;
	private String assigneeId;
	private String groupId;
	private boolean deleted;

	/**
	 * Starts empty, so isErrored is false for a new assignment; clearErrors empties this same list
	 * in place rather than replacing it.
	 */
	private List<String> errors = new ArrayList<>();

	public GroupAssignment() {
	}

	/**
	 * Leaves id null, unlike the three-argument constructor.
	 */
	public GroupAssignment(String assigneeId, String groupId) {
		this.assigneeId = assigneeId;
		this.groupId = groupId;
	}
	public GroupAssignment(String id, String assigneeId, String groupId) {
		this.id = id;
		this.assigneeId = assigneeId;
		this.groupId = groupId;
	}

	public String getAssigneeId() {
		return assigneeId;
	}

	public GroupAssignment setAssigneeId(String assigneeId) {
		this.assigneeId = assigneeId;
		return this;
	}

	public String getGroupId() {
		return groupId;
	}

	public GroupAssignment setGroupId(String groupId) {
		this.groupId = groupId;
		return this;
	}

	public String getId() {
		return id;
	}

	public GroupAssignment setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public GroupAssignment setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public GroupAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public void clearErrors() {
		errors.clear();
	}
}
