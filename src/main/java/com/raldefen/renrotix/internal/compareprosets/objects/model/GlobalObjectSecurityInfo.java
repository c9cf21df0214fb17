/*
 * Merges object-security results fetched from several connections into one view. Each connection
 * contributes one ObjectSecurityInfo, and the getters combine the objects or permissions of all of
 * them.
 */
package com.raldefen.renrotix.internal.compareprosets.objects.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GlobalObjectSecurityInfo {
	/**
	 * Holds one info per connection; calling add again for the same connection replaces the
	 * earlier info.
	 */
	private Map<Connection, ObjectSecurityInfo> connsMap = new HashMap<>();
	private List<Proset> prosets;

	public void add(Connection conn, ObjectSecurityInfo info) {
		connsMap.put(conn, info);
	}

	/**
	 * Keeps the first summary seen for each object name. Because connections come from a HashMap,
	 * which connection's summary wins for a shared name is not defined. The result is sorted by UI
	 * label, ignoring case.
	 */
	public List<SobjectSummary> getObjects() {
		Map<String, SobjectSummary> sobjsMap = new StringMap<>();
		for (Connection conn : connsMap.keySet()) {
			List<SobjectSummary> sobjs = connsMap.get(conn).getObjects();
			for (SobjectSummary sum : sobjs) {
				if (!sobjsMap.containsKey(sum.getName())) {
					sobjsMap.put(sum.getName(), sum);
				}
			}
		}
		return sobjsMap.values().stream().sorted((o1, o2)-> {
			return Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel());
		}).collect(Collectors.toList());
	}

	public GlobalObjectSecurityInfo setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public List<Proset> getProsets() {
		return prosets;
	}

	/**
	 * Concatenates the permissions of every connection without removing duplicates, so the same
	 * object and permset can appear once per connection.
	 */
	public List<ObjectPermission> getPermissions() {
		List<ObjectPermission> perms = new ArrayList<>();
		for (Connection conn : connsMap.keySet()) {
			ObjectSecurityInfo info = connsMap.get(conn);
			perms.addAll(info.getPermissions());
		}
		return perms;
	}

}
