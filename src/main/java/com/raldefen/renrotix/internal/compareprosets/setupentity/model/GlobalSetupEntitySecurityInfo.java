/*
 * Merges setup entity security data fetched from several connections into one view for comparison.
 * add stores one SetupEntitySecurityInfo per Connection. getEntities unions the entities of every
 * connection, keeping one entry per full name and sorting by UI label. getAssignments concatenates
 * the assignments of every connection. The proset list is held separately and set fluently through
 * setProsets.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GlobalSetupEntitySecurityInfo {
	private Map<Connection, SetupEntitySecurityInfo> infoByConnMap = new HashMap<>();
	private List<Proset> prosets;

	public void add(Connection conn, SetupEntitySecurityInfo info) {
		// Adding info for a connection that is already a key replaces the earlier info rather than
		// merging with it.
		infoByConnMap.put(conn, info);
	}

	public List<SetupEntity> getEntities() {
		Map<String, SetupEntity> entitiesMap = new StringMap();
		for (Connection conn : infoByConnMap.keySet()) {
			for (SetupEntity entity : infoByConnMap.get(conn).getEntities()) {
				// The first entity seen for a full name is kept and later ones are skipped;
				// because HashMap key order is not fixed, which connection's copy survives is not
				// defined.
				if (!entitiesMap.containsKey(entity.getFullName())) {
					entitiesMap.put(entity.getFullName(), entity);
				}
			}
		}
		// The merged entities are ordered by UI label, compared ignoring case through Dtils; for
		// example, "accounts" sorts before "Contacts".
		return entitiesMap.values().stream().sorted((o1, o2) -> {
			return Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel());
		}).collect(Collectors.toList());
	}

	public GlobalSetupEntitySecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	public List<SetupEntityAssignment> getAssignments() {
		List<SetupEntityAssignment> perms = new ArrayList<>();
		for (Connection conn : infoByConnMap.keySet()) {
			SetupEntitySecurityInfo info = infoByConnMap.get(conn);
			// No de-duplication happens here, so an assignment present in two connections' infos
			// appears twice in the result.
			perms.addAll(info.getAssignments());
		}
		return perms;
	}

	public SetupEntitySecurityInfo getSetupEntityAccessInfo(Connection conn) {
		return infoByConnMap.get(conn);
	}

	public Map<Connection, SetupEntitySecurityInfo> getInfoByConnMap() {
		return infoByConnMap;
	}
}
