/*
 * Exposes an Apex trigger's queried fields as typed getters over SfdcRecord's string, boolean and
 * double lookups. These cover namespace prefix, status, API version, active flag, and seven Usage
 * flags telling which before and after events of insert, update, delete and undelete the trigger
 * handles.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public class ApexTriggerRecord extends SfdcRecord {

    public String getNamespace() {
        return getString("Namespaceprefix");
    }

    public String getStatus() {
        return getString("Status");
    }

    public boolean isAfterDelete() {
        return getBoolean("UsageAfterDelete");
    }

    public boolean isAfterInsert() {
        return getBoolean("UsageAfterInsert");
    }

    public boolean isAfterUndelete() {
        return getBoolean("UsageAfterUndelete");
    }

    public boolean isAfterUpdate() {
        return getBoolean("UsageAfterUpdate");
    }

    public boolean isBeforeDelete() {
        return getBoolean("UsageBeforeDelete");
    }

    public boolean isBeforeInsert() {
        return getBoolean("UsageBeforeInsert");
    }

    public boolean isBeforeUpdate() {
        return getBoolean("UsageBeforeUpdate");
    }

    public Double getApiVersion() {
        return getDouble("ApiVersion");
    }

    /**
     * Reports the IsActive field rather than any validation of the record.
     */
    public boolean isValid() {
        return getBoolean("IsActive");
    }

}
