/*
 * Holds table properties in memory, keyed first by table id and then by configuration id; a
 * table's inner map is created on its first write.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DatatableGridSettings {

	private Map<String, Map<String, Properties>> settings = new HashMap<>();

	public Properties getTableSettings(String tableId, String configId) {
		// Returns null when either the table or its configuration has no entry.
		if (settings.containsKey(tableId) && settings.get(tableId).containsKey(configId)) {
			return settings.get(tableId).get(configId);
		}
		return null;
	}

	/**
	 * Drops every configuration of the table at once.
	 */
	public void resetSettings(String tableId) {
		settings.remove(tableId);
	}

	public void setSettings(String tableId, String configId, Properties tableSettings) {
		Map<String, Properties> settingsByConfig = settings.get(tableId);
		if (settingsByConfig == null) {
			settingsByConfig = new HashMap<>();
			settings.put(tableId, settingsByConfig);
		}
		settingsByConfig.put(configId, tableSettings);
	}

	public void cleanup() {
		// If no table id, then remove it
		settings.remove(null);
	}
}
