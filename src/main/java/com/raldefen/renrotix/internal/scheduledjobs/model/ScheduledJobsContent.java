/*
 * Container for the list of scheduled jobs, starting empty; setJobs replaces the list reference
 * instead of copying into it.
 */
package com.raldefen.renrotix.internal.scheduledjobs.model;

import java.util.ArrayList;
import java.util.List;

public class ScheduledJobsContent {
    private List<ScheduledJob> jobs = new ArrayList<>();

    public List<ScheduledJob> getJobs() {
        return jobs;
    }

    public ScheduledJobsContent setJobs(List<ScheduledJob> jobs) {
        this.jobs = jobs;
        return this;
    }
}
