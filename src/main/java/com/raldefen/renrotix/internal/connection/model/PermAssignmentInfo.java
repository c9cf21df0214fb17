/*
 * Bundles a list of PermAssignment entries with a list of Proset entries, with chaining setters.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.renrotix.internal.bulkassigner.permsets.model.PermAssignment;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

public class PermAssignmentInfo {
	/**
	 * Both lists start empty. The getters return the live lists and the setters replace the
	 * references, so edits made through a getter change this object.
	 */
	private List<PermAssignment> assignments = new ArrayList<>();
	private List<Proset> permSets = new ArrayList<>();

	public List<Proset> getPermSets() {
		return permSets;
	}

	public PermAssignmentInfo setPermSets(List<Proset> permSets) {
		this.permSets = permSets;
		return this;
	}

	public List<PermAssignment> getAssignments() {
		return assignments;
	}

	public PermAssignmentInfo setAssignments(List<PermAssignment> assigns) {
		this.assignments = assigns;
		return this;
	}

}
