/*
 * Mutable record of one task's execution inside a run, tied to its task by taskId and holding
 * start and end times, a status and details text. Unlike ScheduledRun it has no default status, so
 * status stays null until setStatus is called. All setters return this for chaining.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

import com.raldefen.dataloader.common.model.RunStatus;

import java.time.ZonedDateTime;

public class ScheduledTaskRun {
    private String taskId;
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private RunStatus status;
    private String details;

    public String getTaskId() {
        return taskId;
    }

    public ScheduledTaskRun setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public ScheduledTaskRun setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
        return this;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public ScheduledTaskRun setEndTime(ZonedDateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public RunStatus getStatus() {
        return status;
    }

    public ScheduledTaskRun setStatus(RunStatus status) {
        this.status = status;
        return this;
    }

    public String getDetails() {
        return details;
    }

    /**
     * The stored text is whatever the caller passes, and getDetails returns it unchanged.
     */
    public ScheduledTaskRun setDetails(String errorDetails) {
        this.details = errorDetails;
        return this;
    }
}
