// Stand-in for Salesforce's generated tooling API stubs, which no registry serves: only the members this project calls, written from its callers, on WSC's runtime.
package com.sforce.soap.tooling.sobject;

/** Log levels per category, referenced by TraceFlag.DebugLevelId. Setters cover the createable fields. */
public class DebugLevel extends SObject {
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

    public void setDeveloperName(String v) {
        set("DeveloperName", v);
    }

    public void setLanguage(String v) {
        set("Language", v);
    }

    public void setMasterLabel(String v) {
        set("MasterLabel", v);
    }

    public void setNba(String v) {
        set("Nba", v);
    }

    public void setSystem(String v) {
        set("System", v);
    }

    public void setValidation(String v) {
        set("Validation", v);
    }

    public void setVisualforce(String v) {
        set("Visualforce", v);
    }

    public void setWave(String v) {
        set("Wave", v);
    }

    public void setWorkflow(String v) {
        set("Workflow", v);
    }

    public String getDeveloperName() {
        return (String) get("DeveloperName");
    }
}
