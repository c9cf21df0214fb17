/*
 * Keeps a Quartz scheduler in step with the scheduled jobs held by ScheduledJobContentService,
 * through one shared instance. startScheduler runs only under an enterprise license: it shuts down
 * any earlier scheduler, takes the factory's default one, starts it, and then schedules every
 * stored job. Add, update and delete calls first change storage through the content service and
 * then reschedule or unschedule the matching Quartz job, keyed by the job id. While the scheduler
 * is null, not started or shut down, the scheduling steps return silently but storage changes
 * still happen. It also turns cron expressions into readable text and builds a plain-text status
 * report.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledRun;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledJobService {

    private final static Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.scheduling.SchedulingService");

    /**
     * Created eagerly, and the constructor is private, so every caller shares this one scheduler
     * reference.
     */
    public static final ScheduledJobService instance = new ScheduledJobService();
	private Scheduler scheduler;
    /**
     * Quartz-flavoured cron rules, which include a seconds field, so getCronDesc accepts the same
     * syntax that the cron triggers use.
     */
    private CronDefinition cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
    private ScheduledJobContentService contentService = ScheduledJobContentService.instance;

    private ScheduledJobService() {
    }

    public void startScheduler() {
        // Without an enterprise license no scheduler is created, so scheduler stays null,
        // isRunning reports false, and every later schedule or unschedule step does nothing.
        if (!LicenseLimits.instance.isEnterprise()) return;

        logger.info("Starting the Scheduling Service...");
        try {
            // Shuts down a scheduler left from an earlier start before the field is replaced, so
            // repeated calls don't leave the old one running.
            close();
            // Grab the Scheduler instance from the Factory 
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            // and start it off
            scheduler.start();
            // Must follow start(): scheduleJob checks isRunning and would skip every job if it ran
            // earlier.
            initJobs();
            logger.info("Completing initializing scheduling service and scheduled {} current jobs", contentService.getJobs().size());
        } catch (SchedulerException e) {
			// The method declares no throws clause, so BusinessException is unchecked and carries
			// the SchedulerException out to the caller.
			throw new BusinessException("Error starting the scheduling service " + e.toString(), e);
        }
    }

    /**
     * A BusinessException from one job propagates out of the loop, so jobs after it are not
     * scheduled in that pass.
     */
    void initJobs() {
        // Schedule all the currently available jobs        
        for (ScheduledJob job : contentService.getJobs()) {
            scheduleJob(job);
        }
    }

    private void scheduleJob(ScheduledJob job) {
        // Always removes any existing Quartz job with this id first, so an update replaces the old
        // trigger and a job that became inactive ends up with no trigger at all.
        unscheduleJob(job);

        if (!isRunning()) {
            // not running, maybe stopped
            return;
        }

        if (!job.isActive()) {
            logger.info("Job {} is inactive so not scheduling", job);
            return;
        }

        // A one-time job set for 09:00 and saved at 10:00 is skipped, because Quartz would
        // otherwise fire a past start time right away.
        if (job.getScheduleType().isOneTime() &&
                job.getOneTimeAt().isBefore(ZonedDateTime.now())) {
            logger.info("Job {} is one time job and its run at time is in the past so not scheduling", job);
            return;
        }

        logger.info("Scheduling job {} with next run at {}", job, job.getNextRunAt());

        Trigger trigger = null;
        String desc = null;
        // One-time jobs get a trigger that fires once at oneTimeAt; every other type uses the cron
        // expression, and CronScheduleBuilder.cronSchedule throws a RuntimeException when the
        // expression does not parse.
        if (job.getScheduleType() == ScheduleType.one_time) {
            trigger = TriggerBuilder.newTrigger()
                    .startAt(TypeUtils.toUtilDate(job.getOneTimeAt()))
                    .build();
            // The description is what getSchedulerInfo prints for each scheduled job.
            desc = job.getName() + " at " + job.getOneTimeAt();
        } else {
            desc = job.getName() + " with frequency " + job.getCron();
            trigger = TriggerBuilder.newTrigger()
                    .withSchedule(CronScheduleBuilder.cronSchedule(job.getCron()))
                    .build();
        }

        try {
            // The key uses the job id in the default group, the same key unscheduleJob builds,
            // which lets a later reschedule find and delete this entry.
            JobKey jobKey = new JobKey(job.getId());
            scheduler.scheduleJob(JobBuilder.newJob(ScheduledJobExecutor.class)
                    .withIdentity(jobKey)
                    .withDescription(desc)
                    .build(), trigger);
        } catch (SchedulerException e) {
            throw new BusinessException("Error scheduling job " + job, e);
        }
    }

    private void unscheduleJob(ScheduledJob job) {
        if (!isRunning()) {
            // not running, maybe stopped
            return;
        }

        JobKey jobKey = new JobKey(job.getId());
        try {
            // The existence check lets a job that was never scheduled, such as an inactive one, be
            // removed without error.
            if (scheduler.checkExists(jobKey)) {
                scheduler.deleteJob(jobKey);
            }
        } catch (SchedulerException e) {
            throw new BusinessException("Error unscheduling job " + job, e);
        }
    }

    public void close() {
        logger.info("Shutting down the Scheduling Service...");
        if (scheduler != null) {
            // The field keeps pointing at the shut-down instance, so isRunning then reports false
            // until startScheduler replaces it.
            Dtils.runQuietly(() -> scheduler.shutdown());
        }
    }

    /**
     * An invalid expression throws from parse or validate rather than returning text; a valid one
     * is described in US English.
     */
    public String getCronDesc(String cron) {
        CronParser parser = new CronParser(cronDefinition);
        Cron quartzCron = parser.parse(cron);
        quartzCron.validate();

        CronDescriptor descriptor = CronDescriptor.instance(Locale.US);
        return descriptor.describe(quartzCron);
    }

    ////////////////////////
    // CRUD methods
    ////////////////////////

    public ScheduledJob getJob(String jobId) {
        return contentService.getJob(jobId);
    }

    public void addJob(ScheduledJob job) {
        // The job is stored first, so it stays saved even if the scheduling step below throws.
        contentService.addJob(job);
        scheduleJob(job);
    }

    public void updateJob(ScheduledJob job) {
        contentService.updateJob(job);
        scheduleJob(job);
    }

    public void deleteJob(ScheduledJob job) {
        // The job is unscheduled before its stored copy is removed, so Quartz has no trigger left
        // for a deleted job.
        unscheduleJob(job);
        contentService.deleteJob(job);
    }

    public List<ScheduledJob> getJobs() {
        return ScheduledJobContentService.instance.getJobs();
    }

    public void deleteJobs(List<ScheduledJob> jobs) {
        jobs.forEach(j -> deleteJob(j));
    }

    public void clone(List<ScheduledJob> jobs) {
        for (ScheduledJob job : jobs) {
            ScheduledJob deepClone = job.deepClone();
            // Copies are saved inactive, so scheduleJob only removes any existing entry and
            // returns; a copy never fires until it is activated.
            deepClone.setActive(false);
            addJob(deepClone);
        }
    }

    public void deleteRuns(List<ScheduledRun> runs) {
        contentService.deleteRuns(runs);
    }

    ///////////////////
    // Utilities
    //////////////////

    public String getSchedulerInfo() {
        // Null means startScheduler never created a scheduler, for example without an enterprise
        // license.
        if (scheduler == null) {
            return "Scheduler is not Initialized!";
        }

        if (!isRunning()) {
            return "Scheduler is not Running!";
        }

        try {
            StringBuilder sb = new StringBuilder();
            
            SchedulerMetaData metadata = scheduler.getMetaData();
            sb.append("Metadata\n------------\n").append(metadata.getSummary());

            // Scheduled
            sb.append("\n\nScheduled\n------------\n");
            Set<JobKey> jobKeys = scheduler.getJobKeys(null);
            for (JobKey jobKey: jobKeys) {
                JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                sb.append(jobDetail.getDescription()).append("\n");
            }

            // Executing
            sb.append("\n\nExecuting\n------------\n");
            List<JobExecutionContext> currentlyExecutingJobs = scheduler.getCurrentlyExecutingJobs();
            for(JobExecutionContext job: currentlyExecutingJobs) {
                sb.append(job.getJobDetail().getDescription() + " previously started at" + job.getPreviousFireTime() + ", next run at " + job.getNextFireTime()).append("\n");
            }

            return sb.toString();
        } catch (Exception e) {
            // Any failure while reading metadata or jobs is returned as text instead of being
            // thrown.
            return "Exception geting the SchedulerInfo " + e.getMessage();
        }
        
    }

    public boolean isRunning() {
        // The scheduler counts as running only when it is started and not shut down; an error from
        // either query counts as not running.
        if (!isStarted()) return false;
        if (isShutdown()) return false;
        return true;
    }

    private boolean isShutdown() {
        try {
            // There is no null check here because isRunning calls this only after isStarted has
            // confirmed the scheduler exists.
            return scheduler.isShutdown();
        } catch (SchedulerException e) {
            // Ignore
        }
        return false;
    }

    public boolean isStarted() {
        // scheduler stays null when startScheduler has not created it
        if (scheduler == null) {
            return false;
        }
        try {
            return scheduler.isStarted();
        } catch (SchedulerException e) {
            // Ignore
        }
        return false;
    }

    public void inactivateJobs(List<ScheduledJob> jobs) {
        for (ScheduledJob job : jobs) {
            // Each job is stored and rescheduled one at a time, and the unschedule step inside
            // scheduleJob removes its Quartz trigger.
            job.setActive(false);
            updateJob(job);
        }
    }

    public void activateJobs(List<ScheduledJob> jobs) {
        for (ScheduledJob job : jobs) {
            // Reactivated one-time jobs whose time has passed are stored as active but still left
            // unscheduled by scheduleJob.
            job.setActive(true);
            updateJob(job);
        }
    }

    public List<ScheduledRun> getRuns(ScheduledJob job) {
        return contentService.getRuns(job);
    }

    public List<File> getRunOutputFiles(ScheduledRun run) {
        return contentService.getRunOutputFiles(run);
    }

    public File getRunDir(ScheduledRun run) {
        return contentService.getRunDir(run);
    }

    public File getJobFile(ScheduledJob job) {
        return contentService.getJobFile(job);
    }

}
