package com.raldefen.renrotix.internal.common.datatable;

import java.util.HashMap;
import java.util.Map;

/**
 * Formatting for each column configured in the workspace, consisting of column labels and column widths for each 
 * table
 */

public class DatatableSettings {
	/**
	 * Stores table settings as map with keys as tableIds (DatatableOptions#tableId), and for each table
	 * a map keyed by configId.
	 */
	private Map<String, Map<String, DatatableSettingsEntry>> settings = new HashMap<>();
	
	public DatatableSettings() {
	}
	
	/**
	 * This returns null when the table has no settings or has none for that config id.
	 */
	public DatatableSettingsEntry getTableSettings(String tableId, String configId) {
		if (settings.containsKey(tableId)) {
			if(settings.get(tableId).containsKey(configId)) {
				return settings.get(tableId).get(configId);
			}
		}
		return null;
	}

	public void resetSettings(String tableId) {
		settings.remove(tableId);
	}

	/**
	 * The per-table map is created on first use. Saving again under the same config id replaces
	 * the earlier entry.
	 */
	public void setSettings(String tableId, String configId,
			DatatableSettingsEntry tableSettings) {
		var settingsByConfig = settings.get(tableId);
		if (settingsByConfig == null) {
			settingsByConfig = new HashMap<>();
			settings.put(tableId, settingsByConfig);
		}
		settingsByConfig.put(configId, tableSettings);
	}

	public void cleanup() {
		//remove settings stored under a null table id
		settings.remove(null);
	}

}
