/*
 * Holds one page of a query result: a completion flag, the total size, the records as key–value
 * maps, a URL for the next page and the raw response text. The records start as an empty list, and
 * helper methods read single values from a record as String or boolean through TypeUtils.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SoqlResponse {
    private boolean done;
    private int totalSize;
    private List<Map<String, Object>> records = new ArrayList<>();
    private String nextRecordsUrl;
    private String rawResponse;

    public boolean isDone() {
        return done;
    }

    public SoqlResponse setDone(boolean done) {
        this.done = done;
        return this;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public SoqlResponse setTotalSize(int totalSize) {
        this.totalSize = totalSize;
        return this;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public SoqlResponse setRecords(List<Map<String, Object>> records) {
        this.records = records;
        return this;
    }

    public String getNextRecordsUrl() {
        return nextRecordsUrl;
    }

    public SoqlResponse setNextRecordsUrl(String nextRecordsUrl) {
        this.nextRecordsUrl = nextRecordsUrl;
        return this;
    }

    public SoqlResponse convertToCaseInSensitiveFields() {
        // Replaces the list with new maps built by Dtils.newMapIgnoreCase from each record; a list
        // obtained earlier from getRecords keeps the old maps.
        records = records.stream().map(map -> Dtils.newMapIgnoreCase(map)).collect(Collectors.toList());
        return this;
    }

    public String getString(Map<String, Object> rec, String key) {
        // Reads the value by key and converts it through TypeUtils.toString; the record passed in
        // need not belong to this response.
        return TypeUtils.toString(rec.get(key));
    }

    public boolean getBoolean(Map<String, Object> rec, String key) {
        return TypeUtils.toBoolean(rec.get(key));
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public SoqlResponse setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
        return this;
    }

}
