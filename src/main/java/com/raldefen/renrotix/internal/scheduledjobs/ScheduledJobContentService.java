/*
 * Keeps scheduled jobs and their runs in memory and mirrors them to the workspace: one directory
 * per job, named by its id and holding an id.json file, with one subdirectory per run inside it.
 * Jobs are read once at construction, while runs are read lazily per job into a MultiMap keyed by
 * job id and reused afterwards. Each change to a job or run writes its JSON file first and then
 * publishes the matching event through EventService.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledJobContentService {
	
	private static final Logger logger = LoggerFactory.getLogger(ScheduledJobContentService.class.getName());
	
	/**
	 * Created eagerly, so the disk scan in init runs when the class is first used; the instance
	 * field initializers below run before init and supply workspace and eventService.
	 */
	public static ScheduledJobContentService instance = new ScheduledJobContentService();
	
	private List<ScheduledJob> jobs = new ArrayList<ScheduledJob>();
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private EventService eventService = EventService.instance;
	private MultiMap<String, ScheduledRun> runs = new MultiMap<String, ScheduledRun>();
	
	private ScheduledJobContentService() {
		init();
	}
	
	/**
	 * Only directories whose names start with "scheduled-job-" are scanned, and each must hold a
	 * JSON file named after the directory; a missing or unreadable file is logged and that
	 * directory skipped.
	 */
	private void init() {
		List<File> jobDirs = Dtils.listDirs(workspace.getScheduledJobsDir(), false).stream().filter(file -> file.getName()
				.startsWith("scheduled-job-")).collect(Collectors.toList());
		for (File jobDir : jobDirs) {
			
			ScheduledJob job = null;
			File file = new File(jobDir, jobDir.getName() + ".json");
			if (file.exists()) {
				job = workspace.readObjectIgnoreErrors(file.getAbsolutePath(), ScheduledJob.class, false);
			}
			
			if (job != null) {
				// Reset status as tasks are not runnning as application is in initialization stage
				if (job.getLastRunStatus() != null && !job.getLastRunStatus().isFinished()) {
					job.setLastRunStatus(RunStatus.error);
				}
				
				jobs.add(job);
				// Loading with markNotFinishedAsError set turns each stored run still marked
				// unfinished into an error with an explanatory detail, matching the job status
				// reset above.
				getRunsInternal(job, true);
			} else {
				logger.warn("The Scheduled Job dir " + jobDir + " doesn't contain valid Scheduled Job file so ignoring it.");
			}
		}
		
		// Update tasks with correct job
		jobs.forEach(job -> job.getTasks().forEach(task -> {
			task.setJob(job);
		}));
	}
	
	public List<ScheduledJob> getJobs() {
		return jobs;
	}

	public void updateRun(ScheduledRun run) {
		// Copies the run status onto its job so the job's last status follows the latest run
		// update.
		run.getJob().setLastRunStatus(run.getStatus());
		saveRun(run);
		eventService.publish(Events.ScheduledRun_Updated, run);
	}
	
	public void addJob(ScheduledJob job) {
		saveJob(job);
		jobs.add(job);
		
		eventService.publish(Events.ScheduledJob_Added, job);
	}
	
	private void saveJob(ScheduledJob job) {
		File jobDir = getJobDir(job);
		if (!jobDir.exists()) {
			jobDir.mkdirs();
		}
		
		File jobFile = new File(jobDir, job.getId() + ".json"); 
		workspace.saveObject(jobFile, job);
	}
	
	private void saveRun(ScheduledRun run) {
		File runDir = getRunDir(run);
		if (!runDir.exists()) {
			runDir.mkdirs();
		}
		
		File runFile = new File(runDir, run.getId() + ".json"); 
		workspace.saveObject(runFile, run);
	}
	
	
	
	private File getJobDir(ScheduledJob job) {
		return new File(workspace.getScheduledJobsDir(), job.getId());
	}
	
	File getRunDir(ScheduledRun run) {
		return new File(getJobDir(run.getJob()), run.getId());
	}
	
	public void updateJob(ScheduledJob job) {
		saveJob(job);
		eventService.publish(Events.ScheduledJob_Updated, job);
	}

	public void deleteJob(ScheduledJob job) {
		// A job not in the list is ignored, so no directory is deleted and no event is published
		// for it.
		int index = jobs.indexOf(job);
		if (index < 0) {
			return;
		}
		
		jobs.remove(job);
		Dtils.deleteDirQuietly(getJobDir(job));
		
		eventService.publish(Events.ScheduledJob_Deleted, job);
	}
	
	public ScheduledJob getJob(String jobId) {
		// The probe object carries only the id, so the lookup relies on ScheduledJob equality
		// matching by id; an unknown id yields null.
		int index = getJobs().indexOf(new ScheduledJob().setId(jobId));
		if (index < 0) {
			return null;
		}
		
		return getJobs().get(index);
	}
	
	
	/**
	 * A new run starts as processing with the current time, and both values are copied onto the
	 * job before the run file is written and the run is cached.
	 */
	public ScheduledRun createRun(ScheduledJob job) {
		
		ScheduledRun run = new ScheduledRun();
		run.setStartTime(ZonedDateTime.now());
		run.setStatus(RunStatus.processing);
		run.setJob(job);
		job.setLastRunTime(run.getStartTime());
		job.setLastRunStatus(run.getStatus());
		
		saveRun(run);

		runs.put(job.getId(), run);
		eventService.publish(Events.ScheduledRun_Added, run);
		
		return run;
	}

	public void deleteRuns(List<ScheduledRun> deleteRuns) {
		// Only finished runs are deleted: given three runs of which one is still processing, two
		// run directories are removed and the event lists just those two.
		deleteRuns = deleteRuns.stream().filter(run -> run.getStatus().isFinished()).collect(Collectors.toList());

		MultiMap<ScheduledJob, ScheduledRun> runsByJob = new MultiMap<ScheduledJob, ScheduledRun>();
		for (ScheduledRun run : deleteRuns) {
			runsByJob.put(run.getJob(), run);
		}

		for (ScheduledJob job : runsByJob.keySet()) {
			List<ScheduledRun> jobRuns = runsByJob.get(job);
			for (ScheduledRun jobRun : jobRuns) {
				Dtils.deleteDirQuietly(getRunDir(jobRun));
			}

			// Keeps the remaining cached runs for the job, including runs still in progress.
			List<ScheduledRun> remaining = runs.remove(job.getId());
			remaining.removeAll(jobRuns);
			runs.put(job.getId(), remaining);
		}

		eventService.publish(Events.ScheduledRuns_Deleted, deleteRuns);
	}

	public List<ScheduledRun> getRuns(ScheduledJob job) {
		return getRunsInternal(job, false);
	}
	
	private List<ScheduledRun> getRunsInternal(ScheduledJob job, boolean markNotFinishedAsError) {
		// Disk is read only when the cache has no entry for the job id; a job with no readable
		// runs leaves no entry, so its directory is scanned again on the next call.
		if (!runs.containsKey(job.getId())) {
			List<File> runDirs = Dtils.listDirs(getJobDir(job), false).stream().filter(file -> file.getName()
					.startsWith("scheduled-run-")).collect(Collectors.toList());
			for (File runDir : runDirs) {
				
				ScheduledRun run = null;
				File file = new File(runDir, runDir.getName() + ".json");
				if (file.exists()) {
					run = workspace.readObjectIgnoreErrors(file.getAbsolutePath(), ScheduledRun.class, false);
				}
				
				if (run != null) {
					if (markNotFinishedAsError && !run.getStatus().isFinished()) {
						run.setStatus(RunStatus.error);
						run.setDetails("Run status set to Error due to application restart");
					}
					// This link to the in-memory job is what getRunDir and updateRun later use to
					// find the job directory and update the job status.
					run.setJob(job);
					runs.put(job.getId(), run);
				} else {
					logger.warn("The Scheduled Run dir " + runDir + " doesn't contain valid Scheduled Run file so ignoring it.");
				}
			}
		}
		
		return Utils.initList(runs.get(job.getId()));
	}

	public void saveRunOutputFile(ScheduledRun run, String fileName, String text) {
		Dtils.writeFile(new File(getRunDir(run), fileName), text);
	}
	
	public List<File> getRunOutputFiles(ScheduledRun run) {
		// Returns the run directory's files sorted by path, leaving out any whose name matches the
		// run JSON pattern, so output stored by saveRunOutputFile shows up here.
		return Dtils.listFiles(getRunDir(run), null, true).stream().filter(file -> !isRunJsonFile(file)).sorted().collect(Collectors.toList());
	}
	
	private boolean isRunJsonFile(File file) {
		if (file.getName().startsWith("scheduled-run-") && file.getName().endsWith(".json")) {
			return true;
		}
		
		return false;
	}

	public File getJobFile(ScheduledJob job) {
		return new File(getJobDir(job), job.getId()  + ".json");
	}
}
