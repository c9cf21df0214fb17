/*
 * Wraps the records of a search result, each a key–value map.
 */
package com.raldefen.renrotix.internal.connection.model;

import java.util.List;
import java.util.Map;

public class SoslResponse {

    /**
     * Null until setSearchRecords is called, since there is no default list.
     */
    private List<Map<String, Object>> searchRecords;

    public List<Map<String, Object>> getSearchRecords() {
        return searchRecords;
    }

    public SoslResponse setSearchRecords(List<Map<String, Object>> records) {
        this.searchRecords = records;
        return this;
    }

}
