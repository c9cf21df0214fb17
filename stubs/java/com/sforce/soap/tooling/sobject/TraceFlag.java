// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling.sobject;

import java.util.Calendar;

/** Turns debug logging on for a traced entity until ExpirationDate. Setters cover the createable fields. */
public class TraceFlag extends SObject {
    public void setApexCode(String v) {
        set("ApexCode", v);
    }

    public void setApexProfiling(String v) {
        set("ApexProfiling", v);
    }

    public void setCallout(String v) {
        set("Callout", v);
    }

    public void setDatabase(String v) {
        set("Database", v);
    }

    public void setDebugLevelId(String v) {
        set("DebugLevelId", v);
    }

    public void setExpirationDate(Calendar v) {
        set("ExpirationDate", v);
    }

    public void setLogType(String v) {
        set("LogType", v);
    }

    public void setStartDate(Calendar v) {
        set("StartDate", v);
    }

    public void setSystem(String v) {
        set("System", v);
    }

    public void setTracedEntityId(String v) {
        set("TracedEntityId", v);
    }

    public void setValidation(String v) {
        set("Validation", v);
    }

    public void setVisualforce(String v) {
        set("Visualforce", v);
    }

    public void setWorkflow(String v) {
        set("Workflow", v);
    }
}
