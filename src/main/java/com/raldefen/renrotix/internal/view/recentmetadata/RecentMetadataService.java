/*
 * Keeps a newest-first list of opened metadata files, tagged by connection id, and stores it in
 * the workspace's recent-metadata file. The shared instance loads the list, trims it to the
 * license's recents count, and drops a connection's entries when that connection is removed. Each
 * change is saved at once, but no update event is published. Queries only scan the leading
 * entries, so the list order is what records recency.
 */
package com.raldefen.renrotix.internal.view.recentmetadata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.view.recentmetadata.model.RecentMetadataContent;
import com.raldefen.renrotix.internal.view.recentmetadata.model.RecentMetadataEntry;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecentMetadataService {
    /**
     * Built when the class loads, so the file is read and the event subscription made once,
     * through this field.
     */
    public static RecentMetadataService instance = new RecentMetadataService();

    private WorkspaceManager workspace = WorkspaceManager.INSTANCE;

    private RecentMetadataContent content = new RecentMetadataContent();

    private EventSubscriptions subs = new EventSubscriptions();

    public RecentMetadataService() {
        // The loaded list is trimmed right away, so a list saved under a larger limit is cut at
        // startup.
        content = workspace.readObjectIgnoreErrors(workspace.getRecentMetadataFile(), RecentMetadataContent.class);
        trimToLicenseLimits();

        subs.subscribe(Events.Connection_Removed, e -> handleConnectionRemoved(e));
    }

    private void handleConnectionRemoved(Event e) {
        Connection conn = (Connection)e.getData();
        if (conn == null) return;

        // Matching entries go into a separate list first, so the stored list is not changed while
        // it is being streamed.
        remove(content.getEntries().stream().filter(entry -> entry.getConnectionId().equals(conn.getId())).collect(Collectors.toList()));
    }

    private void trimToLicenseLimits() {
        if (LicenseService.INSTANCE.getLicense() == null) return;

        int count = LicenseLimits.instance.getRecentsCount();

        // Lists.partition splits the list into runs of count, and the first run holds the newest
        // entries. For example, 7 entries with count 5 give runs of 5 and 2, so the 5 newest stay.
        // A count of 0 or an empty list clears the list instead.
        if (count != 0 && !content.getEntries().isEmpty()) content.setEntries(Lists.partition(content.getEntries(), count).get(0));
        else content.getEntries().clear();
    }

    public void add(String connectionId, String fileName) {
        RecentMetadataEntry entry = new RecentMetadataEntry();
        entry.setConnectionId(connectionId);

        Connection conn = ConnectionService.INSTANCE.getConnectionById(connectionId);
        // An unknown connection id leaves both the list and the file unchanged.
        if (conn == null) return;

        entry.setFileName(fileName);
        entry.setAccessedAt(ZonedDateTime.now());

        // Removing any entry equal to the new one, as the entry type's equals decides, then
        // inserting at index 0 moves a reopened file to the front instead of listing it twice.
        content.getEntries().remove(entry);
        content.getEntries().add(0, entry);

        trimToLicenseLimits();

        save();
    }

    private void save() {
        workspace.saveObject(workspace.getRecentMetadataFile(), content);
    }

    public RecentMetadataContent getContent() {
        return content;
    }

    public void remove(List<RecentMetadataEntry> sels) {
        sels.forEach(obj -> content.getEntries().remove(obj));

        save();
    }

    public void removeAll() {
        content.getEntries().clear();

        save();
    }

    public boolean isInRecent100(String connId, String fileName) {
        for (int i = 0; i < Math.min(content.getEntries().size(), 100); i++) {
            RecentMetadataEntry item = content.getEntries().get(i);
            // Connection ids must match exactly, but file names are compared ignoring case.
            if (item.getConnectionId().equals(connId)
                    && item.getFileName().equalsIgnoreCase(fileName)) return true;
        }
        return false;
    }

    public List<RecentMetadataEntry> getRecent100(String connId) {
        return getRecent(connId, 100);
    }

    public List<RecentMetadataEntry> getRecent(String connId, int count) {
        List<RecentMetadataEntry> recents = new ArrayList<>();
        // count caps how many leading positions are scanned, not how many results come back. With
        // count 10 and only 3 of the first 10 on this connection, 3 entries are returned. A blank
        // connId takes every connection.
        for (int i = 0; i < Math.min(content.getEntries().size(), count); i++) {
            RecentMetadataEntry item = content.getEntries().get(i);
            if (Dtils.isBlank(connId) || item.getConnectionId().equals(connId)) recents.add(item);
        }
        return recents;
    }
}
