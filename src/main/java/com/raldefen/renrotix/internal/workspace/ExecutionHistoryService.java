/*
 * Keeps the execution history in memory, loaded from WorkspaceManager at construction, sorted
 * newest first and trimmed to the licensed count. add puts the new item at the front, merges
 * duplicates into the earliest kept item, trims again, then writes the list back and publishes
 * ExecutionHistory_Updated. Removal, clearing and renaming also save and publish, while save and
 * preShutdown only write. Lookups filter by connection name, ignoring case, or by script type.
 */
package com.raldefen.renrotix.internal.workspace;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionHistoryService {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionHistoryService.class);

    /**
     * Shared instance created when the class loads; its constructor reads the workspace history at
     * that moment.
     */
    public static final ExecutionHistoryService INSTANCE = new ExecutionHistoryService();
    private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
    private EventService eventService = EventService.instance;

    /**
     * Ordered newest first; after a trim it holds Guava's first partition, a view over the first
     * count items.
     */
    private List<ExecutionHistoryItem> historyItems;

    public ExecutionHistoryService() {
        historyItems = workspace.getExecutionHistoryItems();
        sortHistoryItems();
        trimToLicenseLimits();
    }

    /**
     * Without a license the list is left untouched; a limit of 0 empties it; otherwise only the
     * newest count items are kept. For example, 120 items with a limit of 100 leave the first 100.
     */
    private void trimToLicenseLimits() {
        if (LicenseService.INSTANCE.getLicense() == null) {
            return;
        }

        int count = LicenseLimits.instance.getExecutionHistoryCount();
        if (count == 0 || historyItems.isEmpty()) {
            historyItems.clear();
        } else {
            historyItems = Lists.partition(historyItems, count).get(0);
        }
    }

    public List<ExecutionHistoryItem> getHistoryItems(Connection conn) {
        // conn must be non-null; names match ignoring case, and the result is a new list.
        return historyItems.stream().filter(i -> conn.getName().equalsIgnoreCase(i.getConnection())).collect(Collectors.toList());
    }

    public List<ExecutionHistoryItem> getHistoryItems() {
        // Returns the live list, so changes made by callers affect the service but are not saved
        // or published.
        return historyItems;
    }

    public List<ExecutionHistoryItem> getHistoryItems(ScriptType type) {
        return historyItems.stream().filter(item -> item.getType() == type).collect(Collectors.toList());
    }

    /**
     * Reverses an ascending datetime comparator so the newest item comes first; a failure is only
     * logged.
     */
    private void sortHistoryItems() {
        try {
            Comparator<ExecutionHistoryItem> comp = (o1, o2) -> TypeUtils.compare(o1.getExecutionDatetime(), o2.getExecutionDatetime());
            historyItems.sort(comp.reversed());
        } catch (Exception e) {
            logger.warn("Error sorting execution history items. {}", e.getMessage());
        }
    }

    public ExecutionHistoryService remove(String id) {
        // The item is found by a probe that carries only the id; nothing is saved or published
        // when no item matches.
        int indexOf = historyItems.indexOf(new ExecutionHistoryItem().setId(id));
        if (indexOf >= 0) {
            historyItems.remove(indexOf);
            saveAndPublish();
        }

        return this;
    }

    public ExecutionHistoryService clearAll() {
        this.historyItems.clear();
        saveAndPublish();
        return this;
    }

    public ExecutionHistoryService add(String connId, String text, String processedScript) {
        return add(new ExecutionHistoryItem(connId, text).setProcessedScript(processedScript));
    }

    private ExecutionHistoryService add(ExecutionHistoryItem item) {
        // A processed script equal to the entered text is dropped, so only a differing processed
        // form is stored; getText must be non-null.
        if (item.getText().equals(item.getProcessedScript())) {
            item.setProcessedScript(null);
        }

        // The order matters: inserting at the front first makes the new item the one dedupe keeps,
        // and trimming after dedupe counts only distinct entries.
        addItem(item);
        dedupe();
        trimToLicenseLimits();

        saveAndPublish();

        return this;
    }

    /**
     * Retries the front insertion until it completes without a ConcurrentModificationException.
     */
    private void addItem(ExecutionHistoryItem item) {
        while (true) {
            try {
                historyItems.add(0, item);
                break;
            } catch (ConcurrentModificationException ex) {
                // Ignore
            }
        }
    }

    /**
     * Keeps the first item for each dedupe key, ignoring case. Each later duplicate adds its own
     * datetime and its prior executions to the kept item. For example, a new item A at time t3
     * followed by an older A at t2 with priors [t1] leaves one A whose priors gain t2 and t1.
     */
    private void dedupe() {
        Map<String, ExecutionHistoryItem> entries = Dtils.newMapIgnoreCase();
        List<ExecutionHistoryItem> entriesList = new ArrayList<>();

        for (ExecutionHistoryItem item : Dtils.listOf(historyItems)) {
            String mapKey = item.getDedupeKey();
            if (!entries.containsKey(mapKey)) {
                entries.put(mapKey, item);
                entriesList.add(item);
                continue;
            }
            ExecutionHistoryItem firstItem = entries.get(mapKey);
            firstItem.getPriorExecutions().add(item.getExecutionDatetime());
            firstItem.getPriorExecutions().addAll(item.getPriorExecutions());
        }
        // The same list object is refilled rather than replaced, so references returned earlier
        // stay current.
        historyItems.clear();
        historyItems.addAll(entriesList);
    }

    private void saveAndPublish() {
        workspace.setExecutionHistoryItems(historyItems);
        eventService.publish(Events.ExecutionHistory_Updated);
    }

    /**
     * Writes the list without publishing an event.
     */
    public void save() {
        workspace.setExecutionHistoryItems(historyItems);
    }

    public void preShutdown() {
        save();
    }

    /**
     * Items are matched by equals; save and publish happen once, even when nothing was found.
     */
    public void remove(List<ExecutionHistoryItem> items) {
        for (ExecutionHistoryItem item : items) {
            int indexOf = historyItems.indexOf(item);
            if (indexOf >= 0) {
                historyItems.remove(indexOf);
            }
        }
        saveAndPublish();
    }

    /**
     * Items are matched to the old name ignoring case, and all matches are updated before a single
     * save and publish.
     */
    public void renameConnection(String oldName, String newName) {
        for (ExecutionHistoryItem item : historyItems) {
            if (oldName.equalsIgnoreCase(item.getConnection())) {
                item.setConnection(newName);
            }
        }
        saveAndPublish();
    }
}
