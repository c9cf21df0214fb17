/*
 * Six access flags granted to one user by a single profile or permission set, kept in a map keyed
 * by ObjectAccessType.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.Map;

public class UserObjectAccessEntry {
	private Proset proset;
	
	/**
	 * All six types start false, so isEnabled has a value to unbox for each of them. For a key
	 * missing from the map, get returns null and unboxing throws.
	 */
	private Map<ObjectAccessType, Boolean> accessMap = Dtils.mapOf(
			ObjectAccessType.create, false,
			ObjectAccessType.read, false,
			ObjectAccessType.update, false,
			ObjectAccessType.delete, false,
			ObjectAccessType.viewall, false,
			ObjectAccessType.modifyall, false);
	
	
	
	public Map<ObjectAccessType, Boolean> getAccessMap() {
		return accessMap;
	}

	public UserObjectAccessEntry setAccess(ObjectAccessType type, boolean enabled) {
		accessMap.put(type, enabled);
		return this;
	}
	
	public boolean isEnabled(ObjectAccessType type) {
		return accessMap.get(type);
	}

	public Proset getProset() {
		return proset;
	}

	public UserObjectAccessEntry setProset(Proset proset) {
		this.proset = proset;
		return this;
	}
}
