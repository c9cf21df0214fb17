/*
 * Holds one connection's fetched permission data: its assignments, its prosets, and two
 * name-to-field maps, one for permission fields of permission sets and one for those of profiles.
 * Each setter returns this, so an instance can be filled in one chained expression.
 */
package com.raldefen.renrotix.internal.compareprosets.permissions.model;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helper class for holding permissions access info for a connection and list of profiles.
 */
public class PermissionsAccessInfo {
	private List<PermissionsAssignment> assignments = new ArrayList<>();
	private List<Proset> prosets = new ArrayList<>();
	/**
	 * Both field maps stay null until set; GlobalPermissionsAccessInfo reads the map matching each
	 * selected proset kind, so that map must be set first.
	 */
	private Map<String, SobjectField> permsetPermissionFieldsMap;
	private Map<String, SobjectField> profilesPermissionFieldsMap;

	public List<PermissionsAssignment> getAssignments() {
		return assignments;
	}
	public PermissionsAccessInfo setAssignments(List<PermissionsAssignment> assignments) {
		this.assignments = assignments;
		return this;
	}
	public List<Proset> getProsets() {
		return prosets;
	}
	public PermissionsAccessInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}
	public Map<String, SobjectField> getPermsetPermissionFieldsMap() {
		return permsetPermissionFieldsMap;
	}
	public PermissionsAccessInfo setPermsetPermissionFieldsMap(Map<String,SobjectField> fields) {
		this.permsetPermissionFieldsMap = fields;
		return this;
	}
	public Map<String, SobjectField> getProfilesPermissionFieldsMap() {
		return profilesPermissionFieldsMap;
	}
	public PermissionsAccessInfo setProfilesPermissionFieldsMap(Map<String,SobjectField> profilesFieldsMap) {
		this.profilesPermissionFieldsMap = profilesFieldsMap;
		return this;
	}
}
