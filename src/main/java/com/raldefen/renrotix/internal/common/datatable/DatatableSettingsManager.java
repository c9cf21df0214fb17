/*
 * Loads saved column order and widths from the workspace settings file, applies them to a table's
 * columns, and writes changes back. One shared instance serves every table. All lookups and saves
 * use the table id with the config id "default". The file is read once, on first use, and kept in
 * memory after that. Every change rewrites the whole settings object.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatatableSettingsManager {
	private static final Logger logger = LoggerFactory.getLogger(DatatableSettingsManager.class);

	public static final DatatableSettingsManager instance = new DatatableSettingsManager();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	
	private DatatableSettings settings = null;
	
	private DatatableSettingsManager() {
	}
	
	
	/**
	 * Does nothing when no settings exist for this table. Any exception is logged as a warning
	 * rather than thrown to the caller.
	 */
	public <T> void applySettings(DatatableOptions<T> options) {
		try {
		DatatableSettingsEntry tableSettings = getTableSettings(options.getTableId(), "default");
		if (tableSettings == null) {
			return;
		}
		applySettings(options, tableSettings.getColumns());
		} catch (Exception ex) {
			logger.warn("Exception while applying table settings " + ex);
		}
	}

	public <T> void applySettings(DatatableOptions<T> options, List<ColumnSettings> settings) {
		try {
		// Collectors.toMap throws on duplicate labels. The catch below logs that, and the columns
		// are left unchanged.
		Map<String, DatatableCol<T>> colsMap = options.getColumns().stream().collect(Collectors.toMap(t -> t.getUILabel(), t -> t));
		//Apply saved order and width, then sort columns by order
		for (int i=0; i<settings.size(); i++) {
			var set = settings.get(i);
			var c = colsMap.get(set.getLabel());
			if (c != null) {
				// A column's order is its index in the saved list. For example, saved [B, A] gives
				// B order 0 and A order 1. Columns missing from the saved list keep the order they
				// already had.
				c.setOrder(i);
				c.setWidth(set.getWidth());
			}
		}

		// The list is sorted in place, and List.sort is stable, so columns with equal order keep
		// their relative positions.
		options.getColumns().sort((o1,o2) -> TypeUtils.compare(o1.getOrder(), o2.getOrder()));
		
		} catch (Exception ex) {
			logger.warn("Exception while applying table settings " + ex);
		}

	}

	/**
	 * Get datatable settings for tableId and configId
	 */
	private DatatableSettingsEntry getTableSettings(String tableId, String configId) {
		return getDatatableSettings().getTableSettings(tableId, configId);
	}

	private DatatableSettings getDatatableSettings() {
		if(settings == null) {
			// Read only when nothing is cached yet. Later calls reuse this object and do not
			// reread the file.
			settings = workspace.readObjectIgnoreErrors(workspace.getDatatableSettingsFile(), DatatableSettings.class);
		}
		return settings;
	}

	/**
	 * Remove column labels and widths for the given table
	 */
	public void resetTableSettings(String tableId) {
		getDatatableSettings().resetSettings(tableId);
		save();
	}
	
	/**
	 * Assumes settings has already been loaded, which every caller ensures by calling
	 * getDatatableSettings first. Entries under a null table id are removed before writing, so
	 * tables that never got an id are not saved.
	 */
	private void save() {
		settings.cleanup();
		workspace.saveObject(workspace.getDatatableSettingsFile(), settings);
	}


	public void saveSettings(DatatableOptions<?> options, List<ColumnSettings> newSettings) {
		// Replaces the stored entry for this table under the "default" config id, then writes the
		// file.
		getDatatableSettings().setSettings(options.getTableId(), "default", new DatatableSettingsEntry().setColumns(newSettings));
		save();
	}


	/**
	 * Behaves the same as resetTableSettings.
	 */
	public void resetSettings(String tableConfigId) {
		getDatatableSettings().resetSettings(tableConfigId);
		save();
	}
}
