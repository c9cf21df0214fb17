/*
 * Holds one org's tab assignments, prosets and tab records. Each list starts empty, so a fresh
 * instance returns empty lists rather than null. Setters store the caller's list itself, so later
 * changes to that list show through the getters. GlobalTabSecurityInfo merges several of these,
 * one per connection.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs.model;

import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This model class is used to store tab security info of single org
 *
 */
public class TabSecurityInfo {
	/**
	 * Both GlobalTabSecurityInfo.getAssignments and getEntities read these lists directly.
	 */
	private List<TabAssignment> assignments = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<TabRecord> entities = new ArrayList<>();

	public List<TabAssignment> getAssignments() {
		return assignments;
	}

	public TabSecurityInfo setAssignments(List<TabAssignment> assignments) {
		this.assignments = assignments;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public TabSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<TabRecord> getEntities() {
		return entities;
	}

	public TabSecurityInfo setEntities(List<TabRecord> entities) {
		this.entities = entities;
		return this;
	}
}
