/*
 * Singleton that loads table settings from the workspace settings file on first use, caches them,
 * and writes the whole settings object back after every change. Lookups and saves for a table
 * always use the default configuration id. A failure while reading is logged and turned into null.
 */
package com.raldefen.renrotix.internal.common.datatablegrid;

import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatatableGridSettingsManager {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.renrotix.internal.common.datatable.DatatableSettingsManager");

	public static final DatatableGridSettingsManager instance = new DatatableGridSettingsManager();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	/**
	 * Null until the first lookup; getDatatableSettings loads it lazily and keeps it for later
	 * calls.
	 */
	private DatatableGridSettings settings = null;

	private DatatableGridSettingsManager() {
	}

	public <T> Properties getSettings(DatatableOptions<T> options) {
		try {
			return getTableSettings(options.getTableId(), "default");
		} catch (Exception e) {
			// Any exception, including one from loading the file, is logged as a warning, and the
			// caller gets null as if no settings existed.
			logger.warn("Exception while applying table settings " + e);
			return null;
		}
	}

	private Properties getTableSettings(String tableId, String configId) {
		return getDatatableSettings().getTableSettings(tableId, configId);
	}
	
	private DatatableGridSettings getDatatableSettings() {
		if (settings == null) {
			settings = workspace.readObjectIgnoreErrors(workspace.getDatatableGridSettingsFile(), DatatableGridSettings.class);
		}
		return settings;
	}

	public void resetTableSettings(String tableId) {
		getDatatableSettings().resetSettings(tableId);
		save();
	}

	private void save() {
		// Uses the field directly, so it relies on the public callers having loaded it through
		// getDatatableSettings first; cleanup drops the null table id before writing.
		settings.cleanup();

		workspace.saveObject(workspace.getDatatableGridSettingsFile(), settings);
	}

	public void saveSettings(DatatableOptions<?> options, Properties props) {
		// Replaces the table's default configuration, then saves the whole store.
		getDatatableSettings().setSettings(options.getTableId(), "default", props);
		save();
	}

}
