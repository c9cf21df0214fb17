/*
 * Carries one connection's object-security fetch: the permissions found, the objects they refer to
 * and the profiles/permsets queried. Setters return this for chaining.
 */
package com.raldefen.renrotix.internal.compareprosets.objects.model;

import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

public class ObjectSecurityInfo {
	private List<ObjectPermission> permissions = new ArrayList<>();
	private List<SobjectSummary> objects = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();

	/**
	 * Returns the list itself, so callers that add to it change this info directly.
	 */
	public List<ObjectPermission> getPermissions() {
		return permissions;
	}

	public ObjectSecurityInfo setPermissions(List<ObjectPermission> permissions) {
		this.permissions = permissions;
		return this;
	}

	public List<SobjectSummary> getObjects() {
		return objects;
	}

	public ObjectSecurityInfo setObjects(List<SobjectSummary> objects) {
		this.objects = objects;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public ObjectSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}
	
}
