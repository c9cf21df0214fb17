/*
 * Wraps an SfdcRecord as a report. Folder, description, format, last run date and namespace are
 * read from the inherited record by field name. Last activity, dashboard and schedule values live
 * only in plain fields on this object and are set through chained setters. The full-name helpers
 * join a folder with the developer name using a slash. getOldFullName uses the value getOldValue
 * gives for FolderName, so it can differ from getFullName after setFolder.
 */
package com.raldefen.renrotix.internal.reportsmgmt.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;

import java.time.ZonedDateTime;

public class ReportRecord extends SfdcRecord {
    /**
     * These five fields are not stored in the inherited record, so getString, setNewValue and
     * getOldValue never see them.
     */
    private ZonedDateTime lastActivityDate;
    private String dashboardId;
    private String dashboardName;
    private String scheduledBy;
    private String scheduledCron;

    public String getFolder() {
        return getString("FolderName");
    }

    @Override
    public String getDescription() {
        return getString("Description");
    }

    public String getFormat() {
        return getString("Format");
    }

    public ZonedDateTime getLastRunDate() {
        return getDatetime("LastRunDate");
    }

    public String getNamespace() {
        return getString("Namespaceprefix");
    }

    public ZonedDateTime getLastActivityDate() {
        return lastActivityDate;
    }

    public ReportRecord setLastActivityDate(ZonedDateTime lastActivityDate) {
        this.lastActivityDate = lastActivityDate;
        return this;
    }

    /**
     * Unlike the other setters, this writes through setNewValue into the inherited record and
     * returns nothing, so it cannot be chained.
     */
    public void setFolder(String value) {
        setNewValue("FolderName", value);
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public ReportRecord setDashboardName(String dashboardName) {
        this.dashboardName = dashboardName;
        return this;
    }

    public String getScheduledBy() {
        return scheduledBy;
    }

    public ReportRecord setScheduledBy(String scheduledBy) {
        this.scheduledBy = scheduledBy;
        return this;
    }

    public String getScheduledCron() {
        return scheduledCron;
    }

    public ReportRecord setScheduledCron(String scheduledCron) {
        this.scheduledCron = scheduledCron;
        return this;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public ReportRecord setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
        return this;
    }

    public String getFullName() {
        // For example, folder "Sales" and developer name "Q1" give "Sales/Q1". If getFolder
        // returns null, string concatenation yields "null/Q1".
        return getFolder() + "/" + getDeveloperName();
    }

    public String getOldFullName() {
        // Only the folder part comes from the old value. The developer name is still read from the
        // current record.
        return TypeUtils.toString(getOldValue("FolderName")) + "/" + getDeveloperName();
    }
}
