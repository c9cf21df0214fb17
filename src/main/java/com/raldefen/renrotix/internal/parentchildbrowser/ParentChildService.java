/*
 * Holds the browser settings as one shared instance, read from the workspace file when the class
 * is first used and written back on every setSettings. getAdditionalFields looks up preview fields
 * per object through a case-insensitive map. That map is built on demand and cleared after each
 * save, so it is rebuilt from the new settings.
 */
package com.raldefen.renrotix.internal.parentchildbrowser;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildBrowserSettings;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class ParentChildService {

	public static ParentChildService instance = new ParentChildService();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;

	private ParentChildBrowserSettings settings;
	private Map<String, RecordPreviewFields> entriesMap;

	private ParentChildService() {
		settings = workspace.readObjectIgnoreErrors(workspace.getParentChildBrowserSettingsFile(), ParentChildBrowserSettings.class);
	}

	public List<String> getAdditionalFields(String sobjName) {
		if (entriesMap == null) {
			// Keys ignore case, so "account" and "Account" find the same entry.
			entriesMap = Dtils.toMapIgnoreCase(settings.getAdditionalFields(), e -> e.getSobject());
		}

		// Objects with no entry get an empty list rather than null.
		return entriesMap.containsKey(sobjName) ? entriesMap.get(sobjName).getFields() : Dtils.emptyList();
	}

	/**
	 * Returns the held object itself; the browser widget edits it and passes it back to
	 * setSettings.
	 */
	public ParentChildBrowserSettings getSettings() {
		return settings;
	}

	public void setSettings(ParentChildBrowserSettings settings) {
		this.settings = settings;
		save();
	}

	private void save() {
		workspace.saveObject(workspace.getParentChildBrowserSettingsFile(), settings);
		// Cleared so the next lookup reflects the saved settings.
		entriesMap = null;
	}
}
