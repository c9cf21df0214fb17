/*
 * A mutable record of one DML job: its connection and SQL, script type, submit, start and end
 * times, run status, row counters, run file paths, message and status files. Setters return this
 * so calls can be chained. Identity rests only on id, which the constructor fills with a generated
 * "dmljob-"-prefixed value and setId can replace.
 */
package com.raldefen.renrotix.internal.dmljobs.model;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DmlJob {
    /**
     * The only field that equals and hashCode read. Changing it while the job sits in a hash-based
     * collection makes that entry unreachable.
     */
    private String id;
    private Integer dmlNum;
    /**
     * Shown in the widget's "Renrotix DML Id" column.
     */
    private String dataloadId;
    private String dataloadRunId;
    private String connection;
    private String sql;
    private ScriptType type;
    private ZonedDateTime submittedAt;
    private ZonedDateTime startedAt;
    private ZonedDateTime completedAt;
    /**
     * The widget switches on this and combines it with errors to build the status text.
     */
    private RunStatus status;
    private Integer total;
    private Integer processed;
    /**
     * Null and 0 both mean no errors to the widget's status text.
     */
    private Integer errors;
    private Integer success;
    private Integer skipped;
    /**
     * Opened by the widget's "RUN Config File" menu item.
     */
    private String dataloadRunFile;
    private String message;
    /**
     * Starts as an empty list, so a fresh job reports no status files. The getter returns this
     * same list, not a copy.
     */
    private List<String> statusFiles = new ArrayList<String>();

    public DmlJob() {
        this.id = Utils.generateId("dmljob-");
    }

    public String getSql() {
        return sql;
    }

    public DmlJob setSql(String sql) {
        this.sql = sql;
        return this;
    }

    public ScriptType getType() {
        return type;
    }

    public DmlJob setType(ScriptType type) {
        this.type = type;
        return this;
    }

    public ZonedDateTime getStartedAt() {
        return startedAt;
    }

    public DmlJob setStartedAt(ZonedDateTime startedAt) {
        this.startedAt = startedAt;
        return this;
    }

    public ZonedDateTime getSubmittedAt() {
        return submittedAt;
    }

    public DmlJob setSubmittedAt(ZonedDateTime submittedAt) {
        this.submittedAt = submittedAt;
        return this;
    }

    public ZonedDateTime getCompletedAt() {
        return completedAt;
    }

    public DmlJob setCompletedAt(ZonedDateTime completedAt) {
        this.completedAt = completedAt;
        return this;
    }

    public String getConnection() {
        return connection;
    }

    public DmlJob setConnection(String connection) {
        this.connection = connection;
        return this;
    }

    public RunStatus getStatus() {
        return status;
    }

    public DmlJob setStatus(RunStatus status) {
        this.status = status;
        return this;
    }

    public Integer getProcessed() {
        return processed;
    }

    public DmlJob setProcessed(Integer processed) {
        this.processed = processed;
        return this;
    }

    public Integer getErrors() {
        return errors;
    }

    public DmlJob setErrors(Integer errored) {
        this.errors = errored;
        return this;
    }

    public String getId() {
        return id;
    }

    public DmlJob setId(String id) {
        this.id = id;
        return this;
    }

    public String getDataloadId() {
        return dataloadId;
    }

    public DmlJob setDataloadId(String dataloadId) {
        this.dataloadId = dataloadId;
        return this;
    }

    public String getDataloadRunId() {
        return dataloadRunId;
    }

    public DmlJob setDataloadRunId(String dataloadRunId) {
        this.dataloadRunId = dataloadRunId;
        return this;
    }

    public String getDataloadRunFile() {
        return dataloadRunFile;
    }

    public DmlJob setDataloadRunFile(String dataloadRunFile) {
        this.dataloadRunFile = dataloadRunFile;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public DmlJob setMessage(String message) {
        this.message = message;
        return this;
    }

    public Integer getDmlNum() {
        return dmlNum;
    }

    public DmlJob setDmlNum(Integer dmlNum) {
        this.dmlNum = dmlNum;
        return this;
    }

    public Integer getTotal() {
        return total;
    }

    public DmlJob setTotal(Integer total) {
        this.total = total;
        return this;
    }

    public List<String> getStatusFiles() {
        return statusFiles;
    }

    public DmlJob setStatusFiles(List<String> statusFiles) {
        this.statusFiles = statusFiles;
        return this;
    }

    /**
     * Uses id alone, so it matches equals. With a null id the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Returns Object's identity hash, which can tell apart two instances that are equal by id.
     */
    public int getSuperHashCode() {
        return super.hashCode();
    }

    /**
     * Requires the exact same class and equal ids; two jobs that both have a null id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DmlJob other = (DmlJob) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public Integer getSuccess() {
        return success;
    }

    public DmlJob setSuccess(Integer success) {
        this.success = success;
        return this;
    }

    public Integer getSkipped() {
        return skipped;
    }

    public DmlJob setSkipped(Integer skipped) {
        this.skipped = skipped;
        return this;
    }

}
