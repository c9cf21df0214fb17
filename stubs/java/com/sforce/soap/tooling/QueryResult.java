// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling;

import com.sforce.soap.tooling.sobject.SObject;

/** The result element of queryResponse / queryAllResponse / queryMoreResponse. */
public class QueryResult {
    private final SoapElement e;
    private final SObject[] records;

    QueryResult(SoapElement e) {
        this.e = e;
        this.records = e.array("records", SObject::from, SObject[]::new);
    }

    public boolean getDone() {
        return e.bool("done");
    }

    public String getNextRecordsUrl() {
        return e.text("nextRecordsUrl");
    }

    public String getQueryLocator() {
        return e.text("queryLocator");
    }

    public SObject[] getRecords() {
        return records;
    }

    public int getSize() {
        return e.integer("size");
    }

    public int getTotalSize() {
        return e.integer("totalSize");
    }
}
