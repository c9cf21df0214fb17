/*
 * Prefixes joined to generated ids for jobs, runs and tasks.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

public interface ScheduledJobsConstants {
    String JOB_PREFIX = "scheduled-job-";
    String RUN_PREFIX = "scheduled-run-";
    String TASK_PREFIX = "scheduled-task-";
}
