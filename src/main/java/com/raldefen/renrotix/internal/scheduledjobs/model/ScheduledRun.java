/*
 * Mutable record of one execution of a job: when it started and ended, its overall status,
 * free-text details and one ScheduledTaskRun per task, appended in order through add. Each
 * instance gets a generated id with the run prefix when it is created. The job being run is held
 * in a transient field, so it lives only in memory alongside the run.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ScheduledRun {
    private String id = Utils.generateId(ScheduledJobsConstants.RUN_PREFIX);
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    /**
     * A new run starts with status created until the code driving it sets a later status.
     */
    private RunStatus status = RunStatus.created;
    /**
     * Starts empty so add works at once; add would throw a NullPointerException after
     * setTaskRuns(null).
     */
    private List<ScheduledTaskRun> taskRuns = new ArrayList<>();
    private String details;

    // transient fields
    private transient ScheduledJob job;

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public ScheduledRun setStartTime(ZonedDateTime startedAt) {
        this.startTime = startedAt;
        return this;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public ScheduledRun setEndTime(ZonedDateTime completedAt) {
        this.endTime = completedAt;
        return this;
    }

    public RunStatus getStatus() {
        return status;
    }

    public ScheduledRun setStatus(RunStatus status) {
        this.status = status;
        return this;
    }

    public ScheduledJob getJob() {
        return job;
    }

    public ScheduledRun setJob(ScheduledJob job) {
        this.job = job;
        return this;
    }

    public List<ScheduledTaskRun> getTaskRuns() {
        return taskRuns;
    }

    public ScheduledRun setTaskRuns(List<ScheduledTaskRun> taskRuns) {
        this.taskRuns = taskRuns;
        return this;
    }

    /**
     * Appends to the current list, so task runs keep the order in which they are added.
     */
    public void add(ScheduledTaskRun taskRun) {
        taskRuns.add(taskRun);
    }

    public String getId() {
        return id;
    }

    public ScheduledRun setId(String id) {
        this.id = id;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ScheduledRun setDetails(String details) {
        this.details = details;
        return this;
    }

}
