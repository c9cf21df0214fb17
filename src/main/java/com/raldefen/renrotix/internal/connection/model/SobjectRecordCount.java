/*
 * Pairs an object name with its record count as a JSON-serializable value; count starts at 0, and
 * the setters return this for chaining.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;

public class SobjectRecordCount implements JsonSerializable {

    private String name;
    private long count;

    public String getName() {
        return name;
    }

    public SobjectRecordCount setName(String name) {
        this.name = name;
        return this;
    }

    public long getCount() {
        return count;
    }

    public SobjectRecordCount setCount(long count) {
        this.count = count;
        return this;
    }

}
