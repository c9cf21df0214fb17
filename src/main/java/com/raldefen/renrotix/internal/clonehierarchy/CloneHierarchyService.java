/*
 * Holds the parent-child browser settings, read from the workspace settings file when the single
 * instance is created, and looks up extra fields for each object. getAdditionalFields builds a
 * case-insensitive map from object name to its fields on first use. setSettings writes the new
 * settings to the file and drops the map, so the next lookup rebuilds it from the new settings.
 */
package com.raldefen.renrotix.internal.clonehierarchy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.parentchildbrowser.model.ParentChildBrowserSettings;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class CloneHierarchyService {
    /**
     * The one shared instance; the constructor is private.
     */
    public static CloneHierarchyService instance = new CloneHierarchyService();

    private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
    private ParentChildBrowserSettings settings = workspace.readObjectIgnoreErrors(workspace.getParentChildBrowserSettingsFile(), ParentChildBrowserSettings.class);
    private Map<String, RecordPreviewFields> entriesMap;

    private CloneHierarchyService() {
    }

    public List<String> getAdditionalFields(String sobjName) {
        // The map is built lazily and rebuilt after each save.
        if (entriesMap == null) {
            entriesMap = Dtils.toMapIgnoreCase(settings.getAdditionalFields(), e -> e.getSobject());
        }
        // An object with no entry yields an empty list rather than null. Because the map ignores
        // case, "account" and "Account" match the same entry.
        return entriesMap.containsKey(sobjName) ? entriesMap.get(sobjName).getFields() : Dtils.emptyList();
    }

    public ParentChildBrowserSettings getSettings() {
        return settings;
    }

    public void setSettings(ParentChildBrowserSettings settings) {
        this.settings = settings;
        save();
    }

    private void save() {
        workspace.saveObject(workspace.getParentChildBrowserSettingsFile(), this.settings);
        // Clearing the map after saving keeps lookups from using the old settings.
        entriesMap = null;
    }
}
