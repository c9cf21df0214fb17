/*
 * Keeps a process-wide history of picked object names, read from the workspace selections file
 * when the single instance is built and written back after each change. A name map mirrors every
 * name held in the stored entries, so the widget can answer "recently picked" with one lookup
 * instead of scanning all entries. addSelections and clearHistory update the entries and the map
 * together, then call save().
 */
package com.raldefen.renrotix.internal.common.widgets.objectpicker;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.model.ObjectPickerEntry;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.model.ObjectPickerSelections;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.Component;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class ObjectPickerService {

    public static final ObjectPickerService instance = new ObjectPickerService();

    private ObjectPickerSelections selections = new ObjectPickerSelections();

    private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
    /**
     * Only key presence is read; every stored value is true.
     */
    private Map<String, Boolean> recentPicksMap = Dtils.newMapIgnoreCase();

    private ObjectPickerService() {
        selections = workspace.readObjectIgnoreErrors(workspace.getObjectSelectionsFile(), ObjectPickerSelections.class);
        for (ObjectPickerEntry entry : selections.getSelections()) {
            entry.getSobjects().forEach(obj -> recentPicksMap.put(obj, true));
        }
    }

    public void addSelections(List<SobjectSummary> sobjs) {
        // A blank list returns early, so no empty group is recorded and nothing is written.
        if (Dtils.isBlank(sobjs)) return;
        // Records the batch's names as one group in the persisted selections, then mirrors each
        // name into the lookup map.
        selections.add(Dtils.mapValues(sobjs, Component::getName));
        sobjs.forEach(obj -> recentPicksMap.put(obj.getName(), true));
        save();
    }

    public List<ObjectPickerEntry> getSelections() {
        return selections.getSelections();
    }

    private void save() {
        workspace.saveObject(workspace.getObjectSelectionsFile(), selections);
    }

    public boolean isRecentlyPicked(SobjectSummary obj) {
        return recentPicksMap.containsKey(obj.getName());
    }

    public void clearHistory() {
        // Clears the entries and the lookup map together so that isRecentlyPicked agrees with what
        // save() writes.
        this.selections.clear();
        this.recentPicksMap.clear();
        save();
    }

}
