/*
 * Keeps deployment jobs and their runs in memory and mirrors them to the workspace's deployments
 * directory. Each job has a directory named by its id holding <id>.json, with a subdirectory per
 * run holding <runId>.json and any output files. A single eagerly created instance loads all jobs
 * at construction. Runs are cached in a MultiMap keyed by job id and filled from disk the first
 * time a job's runs are requested. Changes are written to disk first and then announced through
 * EventService.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.deployments.model.Deployment;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentContentService {

	private final static Logger logger = LoggerFactory
			.getLogger("com.raldefen.renrotix.internal.deployments.model.DeploymentsContentService");

	/**
	 * Created when the class loads, so the constructor's disk scan runs on first use of the class.
	 */
	public static DeploymentContentService instance = new DeploymentContentService();

	private List<Deployment> deployments = new ArrayList<>();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private EventService eventService = EventService.instance;
	/**
	 * Once a job id is a key here, getRunsInternal uses the cache and no longer reads that job's
	 * directory.
	 */
	private MultiMap<String, DeploymentRun> runs = new MultiMap();

	private DeploymentContentService() {
		init();
	}

	/**
	 * Only directories whose names start with deployment- count, and each must hold a JSON file of
	 * the same name. Later saves write to the directory named by job.getId(), so the two stay in
	 * step only when the id equals the directory name.
	 */
	private void init() {
		List<File> jobDirs = Dtils.listDirs(workspace.getDeploymentsDir(), false).stream()
				.filter(dir -> dir.getName().startsWith("deployment-")).collect(Collectors.toList());

		deployments = new ArrayList<Deployment>();
		for (File jobDir : jobDirs) {
			Deployment job = null;
			File file = new File(jobDir, jobDir.getName() + ".json");
			if (file.exists()) {
				job = workspace.readObjectIgnoreErrors(file.getAbsolutePath(), Deployment.class, false);
			}
			// A missing or unreadable job file is skipped with a warning instead of failing the
			// whole load.
			if (job == null) {
				logger.warn("The Deployment dir " + jobDir
						+ " doesn't contain valid Deployment file so ignoring it.");
				continue;
			}
			deployments.add(job);
			
			// Preloads runs into the cache. Runs are never cleared here; refreshContent clears
			// them before calling init.
			getRunsInternal(job, true);
		}
		
	}

	/**
	 * Returns the live list, not a copy; init replaces the list, so one obtained before
	 * refreshContent no longer tracks the service.
	 */
	public List<Deployment> getDeployments() {
		return deployments;
	}

	/**
	 * The run's current job must be set. Its last-run fields mirror the run's status, label and
	 * message, and the job is saved and announced before the run.
	 */
	public void updateRun(DeploymentRun run) {
		run.getDeploymentCurrent().setLastRunStatus(run.getStatus());
		run.getDeploymentCurrent().setLastRunStatusLabel(run.getStatusLabel());
		run.getDeploymentCurrent().setLastRunMessage(run.getMessage());
		saveJob(run.getDeploymentCurrent());
		eventService.publish(Events.Deployment_Updated, run.getDeploymentCurrent());
		
		saveRun(run);
		eventService.publish(Events.DeploymentRun_Updated, run);
	}

	public void addDeployment(Deployment job) {
		saveJob(job);
		deployments.add(job);
		eventService.publish(Events.Deployment_Added, job);
	}

	/**
	 * Synchronized on the service, so concurrent job and run saves run one at a time; the
	 * directory is created on first save.
	 */
	private synchronized void saveJob(Deployment job) {
		File jobDir = getDeploymentDir(job);
		if (!jobDir.exists()) {
			jobDir.mkdirs();
		}

		File jobFile = new File(jobDir, job.getId() + ".json");
		workspace.saveObject(jobFile, job);
	}
	
	private synchronized void saveRun(DeploymentRun run) {
		File runDir = getRunDir(run);
		if (!runDir.exists()) {
			runDir.mkdirs();
		}

		File runFile = new File(runDir, run.getId() + ".json");
		workspace.saveObject(runFile, run);
	}

	public File getDeploymentDir(Deployment job) {
		return new File(workspace.getDeploymentsDir(), job.getId());
	}

	public File getRunDir(DeploymentRun run) {
		return new File(getDeploymentDir(run.getDeploymentCurrent()), run.getId());
	}

	public File getFreezeDir(Deployment job) {
		return new File(getDeploymentDir(job), "metadata-frozen");
	}

	public void updateDeployment(Deployment job) {
		job.setUpdatedAt(ZonedDateTime.now());
		saveJob(job);
		eventService.publish(Events.Deployment_Updated, job);
	}

	/**
	 * A job that is not in the list is ignored: nothing is deleted and no event is published.
	 */
	public void deleteJob(Deployment job) {
		int index = deployments.indexOf(job);
		if (index < 0) {
			return;
		}

		deployments.remove(job);
		Dtils.deleteDirQuietly(getDeploymentDir(job));

		eventService.publish(Events.Deployment_Removed, job);
	}

	public Deployment getDeployment(String jobId) {
		// Finds a job with a probe that carries only the id, so a match depends on Deployment's
		// equals comparing ids. Returns null when nothing matches.
		int index = getDeployments().indexOf(new Deployment().setId(jobId));
		if (index < 0) {
			return null;
		}
		return getDeployments().get(index);
	}

	public DeploymentRun createRun(Deployment job, DeploymentRunOperation operation) {
		if (operation == null) {
			throw new BusinessException("Deployment Operation cannot be null");
		}

		// Default options are filled in before the snapshot is cloned, so the run's copy carries
		// them as well.
		if (job.getRetrieveOptions() == null) {
			job.setRetrieveOptions(new RetrieveOptions());
		}
		if (job.getDeployOptions() == null) {
			job.setDeployOptions(new DeployOptions());
		}
		

		DeploymentRun run = new DeploymentRun();
		run.setStartTime(ZonedDateTime.now());
		run.setStatus(DeploymentStatus.pending);
		run.setDeploymentCurrent(job);
		run.setDeploymentId(job.getId());

		// Snapshot of the job as it was when the run was created
		run.setDeployment(JsonMapper.INSTANCE.deepClone(job));
		run.setOperation(operation);

		job.setLastRunAt(run.getStartTime());
		job.setLastRunStatus(run.getStatus());
		job.setLastRunStatusLabel(run.getStatusLabel());
		saveJob(job);
		// Runs are loaded before the new run is saved. Reversing the two would read the new run
		// from disk and then add it to the cache a second time.
		getRunsInternal(job, false);
		saveRun(run);

		// From here the cache key exists and getRunsInternal stops reading disk for this job; runs
		// already on disk were loaded just above.
		runs.put(job.getId(), run);
		eventService.publish(Events.DeploymentRun_Added, run);
		eventService.publish(Events.Deployment_Updated, job);
		return run;
	}

	/**
	 * Remove the runs from UI and disk
	 * 
	 * @param deleteRuns
	 */
	public void deleteRuns(List<DeploymentRun> deleteRuns) {
		if (deleteRuns.isEmpty()) {
			return;
		}

		// Runs are grouped by their current job object, so each job's cache entry is rebuilt only
		// once.
		MultiMap<Deployment, DeploymentRun> runsByJob = new MultiMap<>();
		for (DeploymentRun run : deleteRuns) {
			runsByJob.put(run.getDeploymentCurrent(), run);
		}

		for (Deployment job : runsByJob.keySet()) {
			List<DeploymentRun> jobRuns = runsByJob.get(job);
			for (DeploymentRun jobRun : jobRuns) {
				Dtils.deleteDirQuietly(getRunDir(jobRun));
			}
			// Keeps the remaining cached runs for the job, including runs still in progress.
			List<DeploymentRun> remaining = runs.remove(job.getId());
			remaining.removeAll(jobRuns);
			runs.put(job.getId(), remaining);
		}
		
		eventService.publish(Events.DeploymentRuns_Removed, deleteRuns);
	}
	
	public List<DeploymentRun> getRuns(Deployment job) {
		return getRunsInternal(job, false);
	}

	/**
	 * A job directory with deployment-run-a and deployment-run-b, each holding its JSON, yields
	 * two cached runs, each linked back to the job passed in. Directories with other names are not
	 * scanned.
	 */
	private List<DeploymentRun> getRunsInternal(Deployment job, boolean markNotFinishedAsError) {
		if (!runs.containsKey(job.getId())) {
			List<File> runDirs = Dtils.listDirs(getDeploymentDir(job), false).stream()
					.filter(dir -> dir.getName().startsWith("deployment-run-")).collect(Collectors.toList());

			for (File runDir : runDirs) {
				DeploymentRun run = null;
				File file = new File(runDir, runDir.getName() + ".json");
				if (file.exists()) {
					run = workspace.readObjectIgnoreErrors(file.getAbsolutePath(), DeploymentRun.class, false);
				}
				if (run == null) {
					logger.warn("The Deployment Run dir " + runDir
							+ " doesn't contain valid Deployment Run config file so ignoring it.");
					continue;
				}
				
				run.initOperation();
				run.setDeploymentCurrent(job);
				runs.put(job.getId(), run);
			}
		}

		return Utils.initList(runs.get(job.getId()));
	}

	public void saveRunOutputFile(DeploymentRun run, String fileName, String text) {
		File dir = getRunDir(run);
		Dtils.writeFile(new File(dir, fileName), text);
	}

	/**
	 * Returns sorted files
	 */
	public List<File> getRunOutputFiles(DeploymentRun run) {
		// The run's own deployment-run-*.json file is excluded. Sorting uses File's natural order,
		// which compares path names.
		return Dtils.listFiles(getRunDir(run), null, true).stream().filter(f -> !isRunJsonFile(f)).sorted()
				.collect(Collectors.toList());
	}

	private boolean isRunJsonFile(File file) {
		if (file.getName().startsWith("deployment-run-") && file.getName().endsWith(".json")) {
			return true;
		}
		return false;
	}

	public File getDeploymentFile(Deployment job) {
		return new File(getDeploymentDir(job), job.getId() + ".json");
	}

	public void refreshContent() {
		// The cache is reset before init, so init's preload reads every run from disk again.
		runs = new MultiMap();
		init();
	}

	public File getRunConfigFile(DeploymentRun run) {
		return new File(getRunDir(run), run.getId() + ".json");
	}

	/**
	 * Every job is saved and announced, even when neither of its URLs matched. Run snapshots are
	 * rewritten too, and runs with no snapshot are left alone.
	 */
	public void renameConnection(String oldName, String newName) {
		for (Deployment job : deployments) {
			if (isSfdc(job.getSource())) {
				job.setSource(renameConnection(job.getSource(), oldName, newName));
			}
			if (isSfdc(job.getTarget())) {
				job.setTarget(renameConnection(job.getTarget(), oldName, newName));
			}
			
			saveJob(job);
			eventService.publish(Events.Deployment_Updated, job);
			
			for(DeploymentRun run : getRuns(job)) {
				Deployment rund = run.getDeployment();
				if(rund != null) {
					if (isSfdc(rund.getSource())) {
						rund.setSource(renameConnection(rund.getSource(), oldName, newName));
					}
					if (isSfdc(rund.getTarget())) {
						rund.setTarget(renameConnection(rund.getTarget(), oldName, newName));
					}

					saveRun(run);
					eventService.publish(Events.DeploymentRun_Updated, run);
				}
			}
		}
	}

	private boolean isSfdc(String url) {
		// Only non-blank URLs starting with the sfdc: prefix are treated as connections that can
		// be renamed.
		if (Dtils.isNotBlank(url) && url.startsWith("sfdc:")) {
			return true;
		}
		return false;
	}

	private String renameConnection(String source, String oldName, String newName) {
		// Compares connection names ignoring case, so an old name of Dev matches dev. A match is
		// replaced by the URL built from the new name; anything else is returned unchanged.
		if (Url.getSfdcName(source).equalsIgnoreCase(oldName)) {
			return Url.getSfdcUrl(newName);
		}
		return source;
	}

	/**
	 * Only the flag and the time are set here; this method does not create the metadata-frozen
	 * directory.
	 */
	public void freeze(Deployment job) {
		job.setFrozen(true);
		job.setFrozenAt(ZonedDateTime.now());
		saveJob(job);
		eventService.publish(Events.Deployment_Updated, job);
	}
	
	public void unfreeze(Deployment job) {
		job.setFrozen(false);
		job.setFrozenAt(null);
		saveJob(job);
		
		// An existing frozen directory is renamed with a timestamp suffix instead of deleted. This
		// frees the metadata-frozen path while the earlier content stays in the job directory.
		File dir = getFreezeDir(job);
		if(dir.exists()) {
			Dtils.moveDir(dir, new File(dir.getParent(), "metadata-frozen-" + Utils.formatDateTimeForFileName(ZonedDateTime.now())), true);
		}
		
		eventService.publish(Events.Deployment_Updated, job);
	}
    
}
