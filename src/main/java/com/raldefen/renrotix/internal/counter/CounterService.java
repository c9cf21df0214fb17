/*
 * Hands out increasing numbers per key that persist between calls, by loading the counter set
 * stored in the workspace under the counter type, bumping one key and saving the set back.
 */
package com.raldefen.renrotix.internal.counter;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.counter.model.Counters;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

public class CounterService {
    public static CounterService instance = new CounterService();

    private CounterService() { }

    /**
     * Synchronized on the single instance so two callers can't both read the same stored set and
     * return the same number. A missing stored set starts as an empty Counters, so a key's first
     * number is 1.
     */
    public synchronized Integer getNewCount(String counterType, String key) {
        Counters allCounters = Dtils.firstNotNull(WorkspaceManager.INSTANCE.readObject(counterType, Counters.class), new Counters());
        Integer newCount = allCounters.getNewCount(key);
        WorkspaceManager.INSTANCE.saveObject(counterType, allCounters);
        return newCount;
    }
}
