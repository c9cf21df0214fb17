/*
 * Holds one assignment of a perm to an assignee, with its id, a deleted flag and the error
 * messages a save left on it. Setters return the object so calls can be chained.
 */
package com.raldefen.renrotix.internal.bulkassigner.permsets.model;

import java.util.ArrayList;
import java.util.List;

public class PermAssignment {

	private String id;
	private String assigneeId;
	private String permId;
	
	private boolean deleted;
	
	private List<String> errors = new ArrayList<>();
	
	public PermAssignment() {
	}
	
	/**
	 * Leaves id null; the three-argument form sets it as well.
	 */
	public PermAssignment(String assigneeId, String permSetId) {
		this.assigneeId = assigneeId;
		this.permId = permSetId;
	}
	
	public PermAssignment(String id, String assigneeId, String permSetId) {
		this.id = id;
		this.assigneeId = assigneeId;
		this.permId = permSetId;
	}

	public String getAssigneeId() {
		return assigneeId;
	}

	public PermAssignment setAssigneeId(String assigneeId) {
		this.assigneeId = assigneeId;
		return this;
	}

	public String getPermId() {
		return permId;
	}

	public PermAssignment setPermId(String permSetId) {
		this.permId = permSetId;
		return this;
	}

	public String getId() {
		return id;
	}

	public PermAssignment setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public PermAssignment setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Replaces the list rather than copying it; it must not be null, since isErrored and
	 * clearErrors use it directly.
	 */
	public PermAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public boolean isErrored() {
		return ! errors.isEmpty(); 
	}

	/**
	 * Empties the current list in place, so a list passed to setErrors is emptied too.
	 */
	public void clearErrors() {
		errors.clear();
	}
}
