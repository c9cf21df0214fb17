/*
 * Holds the preview field settings read from the workspace file when the singleton is created, and
 * answers which fields to preview for an object name. setSettings replaces the settings and saves
 * them.
 */
package com.raldefen.renrotix.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewSettings;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class RecordPreviewService {
	public static RecordPreviewService instance = new RecordPreviewService();
	
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	
	private RecordPreviewSettings settings = workspace.readObjectIgnoreErrors(workspace.getRecordPreviewSettingsFile(), RecordPreviewSettings.class);

	private Map<String, RecordPreviewFields> entriesMap;

	private RecordPreviewService() {
	}

	public List<String> getFields(String sobjName) {
		if (entriesMap == null) {
			// The object-to-entry map is built lazily and ignores case, so Account and account
			// find the same entry.
			entriesMap = Dtils.toMapIgnoreCase(settings.getEntries(), e -> e.getSobject());
		}
		
		return entriesMap.containsKey(sobjName) ? entriesMap.get(sobjName).getFields() : Dtils.emptyList();
	}

	public RecordPreviewSettings getSettings() {
		return settings;
	}

	public void setSettings(RecordPreviewSettings settings) {
		this.settings = settings;
		save();
	}
	
	private void save() {
		workspace.saveObject(workspace.getRecordPreviewSettingsFile(), settings);
		// Clearing the map makes the next getFields rebuild it from the new settings.
		entriesMap = null;
	}

}
