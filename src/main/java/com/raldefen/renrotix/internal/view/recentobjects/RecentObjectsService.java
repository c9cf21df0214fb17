/*
 * Keeps a newest-first list of opened objects, tagged by connection id, and stores it in the
 * workspace's recent-objects file. The shared instance loads the list, trims it to the license's
 * recents count, and drops a connection's entries when that connection is removed. Every save also
 * publishes RecentObjects_Updated, which the recent objects widget listens for to reload its
 * table.
 */
package com.raldefen.renrotix.internal.view.recentobjects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.view.recentobjects.model.RecentObjectEntry;
import com.raldefen.renrotix.internal.view.recentobjects.model.RecentObjectsContent;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecentObjectsService {
    /**
     * Built when the class loads, so the file is read and the subscription made once, through this
     * field.
     */
    public static RecentObjectsService instance = new RecentObjectsService();

    private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
    private EventService eventService = EventService.instance;

    private RecentObjectsContent content = new RecentObjectsContent();

    private EventSubscriptions subs = new EventSubscriptions();

    public RecentObjectsService() {
        // The loaded list is trimmed at once, so a list saved under a larger limit is cut at
        // startup.
        content = workspace.readObjectIgnoreErrors(workspace.getRecentObjectsFile(), RecentObjectsContent.class);
        trimToLicenseLimits();

        subs.subscribe(Events.Connection_Removed, e -> handleConnectionRemoved(e));
    }

    private void handleConnectionRemoved(Event e) {
        Connection conn = (Connection)e.getData();
        if (conn == null) return;

        // Entries are collected before removal, so the stored list is not changed mid-stream.
        // remove then saves and publishes the update.
        remove(content.getEntries().stream().filter(entry -> entry.getConnectionId().equals(conn.getId())).collect(Collectors.toList()));
    }

    private void trimToLicenseLimits() {
        if (LicenseService.INSTANCE.getLicense() == null) return;

        int count = LicenseLimits.instance.getRecentsCount();

        // The first run of Lists.partition keeps the newest count entries. For example, 8 entries
        // with count 3 keep 3. A count of 0 or an empty list clears the list.
        if (count != 0 && !content.getEntries().isEmpty()) content.setEntries(Lists.partition(content.getEntries(), count).get(0));
        else content.getEntries().clear();
    }

    public void add(String connectionId, String sobject) {
        RecentObjectEntry entry = new RecentObjectEntry();
        entry.setConnectionId(connectionId);

        Connection conn = ConnectionService.INSTANCE.getConnectionById(connectionId);
        // Unknown connections and objects the connection cannot summarize are ignored without
        // saving.
        if (conn == null) return;

        SobjectSummary sum = conn.getSobjectSummary(sobject);
        if (sum == null) return;

        // Name and label come from the connection's summary rather than the caller's string, so
        // stored names follow the summary's spelling.
        entry.setSobjectName(sum.getName());
        entry.setSobjectLabel(sum.getLabel());
        entry.setAccessedAt(ZonedDateTime.now());

        // Dropping an equal entry, as the entry type's equals decides, before inserting at index 0
        // moves a reopened object to the front instead of duplicating it.
        content.getEntries().remove(entry);
        content.getEntries().add(0, entry);

        trimToLicenseLimits();

        save();
    }

    private void save() {
        workspace.saveObject(workspace.getRecentObjectsFile(), content);
        // Published after every save, including from remove and removeAll, so open views reload
        // from the new content.
        eventService.publish(Events.RecentObjects_Updated);
    }

    public RecentObjectsContent getContent() {
        return content;
    }

    public void remove(List<RecentObjectEntry> sels) {
        sels.forEach(obj -> content.getEntries().remove(obj));

        save();
    }

    public void removeAll() {
        content.getEntries().clear();

        save();
    }

    public boolean isInRecent100(String connId, String sobj) {
        for (int i = 0; i < Math.min(content.getEntries().size(), 100); i++) {
            RecentObjectEntry item = content.getEntries().get(i);
            // Connection ids must match exactly, while object names are compared ignoring case.
            if (item.getConnectionId().equals(connId)
                    && item.getSobjectName().equalsIgnoreCase(sobj)) return true;
        }
        return false;
    }

    public List<RecentObjectEntry> getRecent100(String connId) {
        return getRecent(connId, 100);
    }

    public List<RecentObjectEntry> getRecent(String connId, int count) {
        List<RecentObjectEntry> recents = new ArrayList<>();
        // count limits the positions scanned, not the results. With count 5 and 2 matches among
        // the first 5, 2 entries return. A blank connId matches every connection.
        for (int i = 0; i < Math.min(content.getEntries().size(), count); i++) {
            RecentObjectEntry item = content.getEntries().get(i);
            if (Dtils.isBlank(connId) || item.getConnectionId().equals(connId)) recents.add(item);
        }
        return recents;
    }

    public void renameConnection(String name, String newName) {
        // listeners look up connection names themselves, so a refresh is enough
        eventService.publish(Events.RecentObjects_Updated);
    }
}
