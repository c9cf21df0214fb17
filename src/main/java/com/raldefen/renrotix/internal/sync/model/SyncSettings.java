/*
 * Holds the sync settings: a sync key, a machine name, whether daily auto backup is on, and the
 * date the last auto backup ran. Each setter returns the same instance, so several settings can be
 * chained in one expression, and the class is marked JsonSerializable for storage as JSON.
 */
package com.raldefen.renrotix.internal.sync.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.LocalDate;

public class SyncSettings implements JsonSerializable {
    private String syncKey;
    private String machineName;
    
    private boolean autoBackupEnabled;
    /**
     * Stays null until a backup date is set.
     */
    private LocalDate lastAutoBackupDate;
    
    public String getSyncKey() {
        return syncKey;
    }

    public SyncSettings setSyncKey(String syncKey) {
        this.syncKey = syncKey;
        return this;
    }
    
    public String getMachineName() {
        return machineName;
    }
    
    public SyncSettings setMachineName(String machineName) {
        this.machineName = machineName;
        return this;
    }
    
    public boolean isAutoBackupEnabled() {
        return autoBackupEnabled;
    }

    public SyncSettings setAutoBackupEnabled(boolean autouploadDaily) {
        this.autoBackupEnabled = autouploadDaily;
        return this;
    }

    public LocalDate getLastAutoBackupDate() {
        return lastAutoBackupDate;
    }

    public SyncSettings setLastAutoBackupDate(LocalDate lastAutoBackupDate) {
        this.lastAutoBackupDate = lastAutoBackupDate;
        return this;
    }
}
