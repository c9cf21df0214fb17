/*
 * Mutable holder for the settings of an apex task: a connection name, the script text and a flag
 * for keeping the debug log. Each setter returns this so calls can be chained.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

public class ApexDetails {
    private String connectionName;
    private String apexScript;
    /**
     * Defaults to false, as a Java boolean field, until setSaveDebugLog(true) is called.
     */
    private boolean saveDebugLog;

    public String getConnectionName() {
        return connectionName;
    }

    public ApexDetails setConnectionName(String connectionName) {
        this.connectionName = connectionName;
        return this;
    }

    public String getApexScript() {
        return apexScript;
    }

    public ApexDetails setApexScript(String apexScript) {
        this.apexScript = apexScript;
        return this;
    }

    public boolean isSaveDebugLog() {
        return saveDebugLog;
    }

    public ApexDetails setSaveDebugLog(boolean saveDebugLog) {
        this.saveDebugLog = saveDebugLog;
        return this;
    }
}
