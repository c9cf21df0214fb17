/*
 * Mutable holder for the settings of a task whose type has the name ant, storing only its script
 * text; the setter returns this so calls can be chained.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ScheduledJob implements DeepCloneable<ScheduledJob> {
    /**
     * Each new instance gets a generated id with the job prefix, so a job built with the
     * no-argument constructor already has an id before setId is called.
     */
    private String id = Utils.generateId(ScheduledJobsConstants.JOB_PREFIX);
    private String name;
    private boolean active = true;
    /**
     * Jobs start as cron jobs; oneTimeAt and cron are kept side by side and nothing here clears
     * one when scheduleType changes.
     */
    private ScheduleType scheduleType = ScheduleType.cron;
    private ZonedDateTime oneTimeAt;
    private String cron;
    private String cronDescription;
    private ZonedDateTime nextRunAt;
    private ZonedDateTime createdAt;
    /**
     * Starts empty rather than null, so callers can add tasks straight away.
     */
    private List<ScheduledTask> tasks = new ArrayList<>();
    private ZonedDateTime lastRunTime;
    private RunStatus lastRunStatus;


    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public ScheduledJob setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getName() {
        return name;
    }

    public ScheduledJob setName(String name) {
        this.name = name;
        return this;
    }


    public boolean isActive() {
        return active;
    }

    public ScheduledJob setActive(boolean active) {
        this.active = active;
        return this;
    }

    public ZonedDateTime getNextRunAt() {
        return nextRunAt;
    }

    public ScheduledJob setNextRunAt(ZonedDateTime nextRunAt) {
        this.nextRunAt = nextRunAt;
        return this;
    }


    /**
     * Returns the live list, so changes made by the caller change this job's tasks.
     */
    public List<ScheduledTask> getTasks() {
        return tasks;
    }

    public ScheduledJob setTasks(List<ScheduledTask> tasks) {
        this.tasks = tasks;
        return this;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public ScheduledJob setScheduleType(ScheduleType type) {
        this.scheduleType = type;
        return this;
    }

    public ZonedDateTime getOneTimeAt() {
        return oneTimeAt;
    }

    public ScheduledJob setOneTimeAt(ZonedDateTime oneTimeAt) {
        this.oneTimeAt = oneTimeAt;
        return this;
    }

    public String getCron() {
        return cron;
    }

    public ScheduledJob setCron(String cron) {
        this.cron = cron;
        return this;
    }

    public String getId() {
        return id;
    }

    public ScheduledJob setId(String id) {
        this.id = id;
        return this;
    }


    @Override
    public ScheduledJob deepClone() {
        // The JSON round trip gives a copy detached from this object's nested state, then the id
        // is replaced so the copy is not equal to the original.
        ScheduledJob newObj = JsonMapper.INSTANCE.deepClone(this);
        newObj.id = Utils.generateId(ScheduledJobsConstants.JOB_PREFIX);
        // String concatenation means a null name becomes "null Copy"; a job named "Nightly"
        // becomes "Nightly Copy".
        newObj.setName(newObj.getName() + " Copy");
        return newObj;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes only id, matching equals; a null id hashes to 31 (31 * 1 + 0).
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // ScheduledJob even with the same id.
        if (getClass() != obj.getClass())
            return false;
        ScheduledJob other = (ScheduledJob) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Leaves out tasks, cronDescription and the last-run fields.
        return "ScheduledJob [id=" + id + ", name=" + name + ", active=" + active + ", type=" + scheduleType + ", oneTimeAt=" + oneTimeAt + ", cron=" + cron + ", nextRunAt="
                + nextRunAt + ", createdAt=" + createdAt + "]";
    }

    public String getCronDescription() {
        return cronDescription;
    }

    public ScheduledJob setCronDescription(String cronDescription) {
        this.cronDescription = cronDescription;
        return this;
    }

    public ZonedDateTime getLastRunTime() {
        return lastRunTime;
    }

    public ScheduledJob setLastRunTime(ZonedDateTime lastRunTime) {
        this.lastRunTime = lastRunTime;
        return this;
    }

    public RunStatus getLastRunStatus() {
        return lastRunStatus;
    }

    public ScheduledJob setLastRunStatus(RunStatus lastRunStatus) {
        this.lastRunStatus = lastRunStatus;
        return this;
    }
}
