/*
 * Holds one TabSecurityInfo per connection and merges them for display across orgs. getEntities
 * unions every connection's tab records by name, keeping only the first record met for each name
 * in map iteration order, then sorts the result by label ignoring case. getAssignments
 * concatenates each connection's assignments without removing duplicates. The prosets list is set
 * separately through setProsets and is not drawn from the per-connection infos.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.TabRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 
 * This model class is used to store tabs info from multiple orgs
 *
 */
public class GlobalTabSecurityInfo {
	/**
	 * Keyed by connection, so calling add again with the same connection replaces that
	 * connection's earlier info.
	 */
	private Map<Connection, TabSecurityInfo> infoByConnMap = new HashMap<>();
	private List<Proset> prosets;
	
	public void add(Connection conn, TabSecurityInfo info) {
		infoByConnMap.put(conn, info);
	}
	
	public List<TabRecord> getEntities () {
		Map<String, TabRecord> entitiesMap = new StringMap();
		
		for (Connection conn: infoByConnMap.keySet()) {
			for (TabRecord entity: infoByConnMap.get(conn).getEntities()) {
				// A later record with an already seen name is skipped, so a tab found in two orgs
				// appears once, using whichever org's record came first.
				if (!entitiesMap.containsKey(entity.getName())) {
					entitiesMap.put(entity.getName(), entity);
				}
			}
		}
		
		return entitiesMap
				.values()
				.stream()
				.sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getLabel(), o2.getLabel()))
				.collect(Collectors.toList());
	}

	public GlobalTabSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}
	
	public List<TabAssignment> getAssignments() {
		List<TabAssignment> perms = new ArrayList<>();

		for (Connection conn: infoByConnMap.keySet()) {
			TabSecurityInfo info = infoByConnMap.get(conn);
			perms.addAll(info.getAssignments());
		}
		
		return perms;
	}
	
	/**
	 * Returns null for a connection that was never added; getTabAccessInfo gives the same result.
	 */
	public TabSecurityInfo getSetupEntityAccessInfo(Connection conn) {
		return infoByConnMap.get(conn);
	}

	public Map<Connection, TabSecurityInfo> getInfoByConnMap() {
		return infoByConnMap;
	}
	
	public TabSecurityInfo getTabAccessInfo(Connection conn) {
		return infoByConnMap.get(conn);
	}	
}
