/*
 * Holds one connection's setup entity security data: the assignments, the prosets and the
 * entities. The lists start empty rather than null, and each setter replaces the list reference
 * and returns this.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;

import java.util.ArrayList;
import java.util.List;

public class SetupEntitySecurityInfo {
	private List<SetupEntityAssignment> assignments = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	private List<SetupEntity> entities = new ArrayList<>();

	public List<SetupEntityAssignment> getAssignments() {
		return assignments;
	}

	public SetupEntitySecurityInfo setAssignments(List<SetupEntityAssignment> assignments) {
		this.assignments = assignments;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public SetupEntitySecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<SetupEntity> getEntities() {
		return entities;
	}

	public SetupEntitySecurityInfo setEntities(List<SetupEntity> entities) {
		this.entities = entities;
		return this;
	}

}
