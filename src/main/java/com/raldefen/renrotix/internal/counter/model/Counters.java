/*
 * Holds one running count per key and gives out the next number for a key.
 */
package com.raldefen.renrotix.internal.counter.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class Counters {

    private Map<String, Integer> counters = Dtils.newMapIgnoreCase();

    /**
     * A key with no count yet starts from 0, so its first call stores and returns 1, the next call
     * 2.
     */
    public Integer getNewCount(String key) {
        Integer count = Dtils.firstNotNull(counters.get(key), 0);
        count++;
        counters.put(key, count);
        return count;
    }
}
