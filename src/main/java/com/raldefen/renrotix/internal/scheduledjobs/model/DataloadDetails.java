/*
 * Mutable holder for the settings of a dataload task, storing only the id of the dataload; the
 * setter returns this for chaining.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

public class DataloadDetails {
    private String dataloadId;

    public String getDataloadId() {
        return dataloadId;
    }

    public DataloadDetails setDataloadId(String dataloadId) {
        this.dataloadId = dataloadId;
        return this;
    }
}
