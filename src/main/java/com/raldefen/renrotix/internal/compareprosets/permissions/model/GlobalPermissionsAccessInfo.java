/*
 * Merges the permission data fetched from several connections into one view for comparing profiles
 * and permsets. Callers register one PermissionsAccessInfo per connection with add, and must call
 * setProsets before getPermissionFieldsMap. That method unions every connection's field maps, and
 * getAssignments concatenates every connection's assignments. isFieldApplicable checks a single
 * proset against the data of its own connection.
 */
package com.raldefen.renrotix.internal.compareprosets.permissions.model;

import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Permissions access model class for storing the initial and updated permissions access list
 */
public class GlobalPermissionsAccessInfo {
	/**
	 * Keyed by connection, so adding an equal connection again replaces its earlier info.
	 */
	private Map<Connection, PermissionsAccessInfo> infoByConnMap = new HashMap<>();
	private List<Proset> prosets;

	public GlobalPermissionsAccessInfo() {
	}

	public void add(Connection conn, PermissionsAccessInfo info) {
		this.infoByConnMap.put(conn, info);
	}

	/**
	 * Returns the fields by field name. For multiple connections, a field might have
	 * been defined only in few connections and not in other connections, so add
	 * the fields from all the connections.
	 */
	public Map<String, SobjectField> getPermissionFieldsMap() {
		Map<String, SobjectField> map = new StringMap<>();

		// A field kind is merged only when at least one proset is of that kind; for example, a
		// profiles-only selection skips every connection's permset fields.
		boolean profilesPresent = false;
		boolean permsetsPresent = false;

		for (Proset proset : prosets) {
			if (proset.isProfile()) {
				profilesPresent = true;
			}
			if (proset.isPermset()) {
				permsetsPresent = true;
			}
		}

		for (Connection conn : infoByConnMap.keySet()) {
			PermissionsAccessInfo info = infoByConnMap.get(conn);

			if (profilesPresent) {
				for (String permField : info.getProfilesPermissionFieldsMap().keySet()) {
					// When a field name occurs in several connections, the connection iterated
					// last wins, and HashMap iteration order is unspecified.
					map.put(permField, info.getProfilesPermissionFieldsMap().get(permField));
				}
			}

			if (permsetsPresent) {
				for (String permField : info.getPermsetPermissionFieldsMap().keySet()) {
					map.put(permField, info.getPermsetPermissionFieldsMap().get(permField));
				}
			}
		}

		return map;
	}

	public List<PermissionsAssignment> getAssignments() {
		List<PermissionsAssignment> assignments = new ArrayList<>();
		for (Connection conn : infoByConnMap.keySet()) {
			PermissionsAccessInfo info = infoByConnMap.get(conn);
			assignments.addAll(info.getAssignments());
		}

		return assignments;
	}

	public boolean isFieldApplicable(Proset proset, SobjectField field) {
		PermissionsAccessInfo info = infoByConnMap.get(proset.getConnection());
		// A field applies only if its name is a key in the map for the proset's kind, within the
		// info of that proset's connection.
		return proset.getType().isProfile() ? info.getProfilesPermissionFieldsMap().containsKey(field.getName())
				: info.getPermsetPermissionFieldsMap().containsKey(field.getName());
	}

	public void setProsets(List<Proset> prosets) {
		this.prosets = prosets;
	}

	public List<Proset> getProsets() {
		return prosets;
	}
}
