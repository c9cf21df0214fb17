package com.raldefen.renrotix.internal.scheduledjobs.model;

import com.raldefen.renrotix.internal.utils.Utils;

/**
 * One step of a scheduled job. Tasks run by ascending order; details hold the type's settings
 * (AntDetails, ApexDetails, DataloadDetails or DeploymentDetails) as JSON. The owning job is not
 * saved with the task, since the job holds its tasks.
 */
public class ScheduledTask {
    private String id = Utils.generateId(ScheduledJobsConstants.TASK_PREFIX);
    private String name;
    private boolean active = true;
    private ScheduledTaskType type;
    private String details;
    private int order;
    private transient ScheduledJob job;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ScheduledTask setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public ScheduledTask setActive(boolean active) {
        this.active = active;
        return this;
    }

    public ScheduledTaskType getType() {
        return type;
    }

    public ScheduledTask setType(ScheduledTaskType type) {
        this.type = type;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ScheduledTask setDetails(String details) {
        this.details = details;
        return this;
    }

    public int getOrder() {
        return order;
    }

    public ScheduledTask setOrder(int order) {
        this.order = order;
        return this;
    }

    public ScheduledJob getJob() {
        return job;
    }

    public ScheduledTask setJob(ScheduledJob job) {
        this.job = job;
        return this;
    }
}
