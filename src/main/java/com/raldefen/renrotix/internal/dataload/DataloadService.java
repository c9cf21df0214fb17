/*
 * Keeps dataload definitions and their runs as JSON files in the workspace, under
 * <dataloadsDir>/dataload-<id>/ with one run-<runId>/ folder per run. DML dataloads and SOQL bulk
 * API dataloads use their own dataloads directories. Starting a run hands the definition, the
 * options and the shared status monitor job to DataloadRunner. A run's status on disk is adjusted
 * on every read: a ".cancel" marker file or a stale update time changes it. The UI actions here
 * open, copy or delete these files through Utils and publish Events so views refresh.
 */
package com.raldefen.renrotix.internal.dataload;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.renrotix.internal.common.DeleteFileFolderDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.ResourceNotFoundException;
import com.raldefen.renrotix.internal.counter.CounterService;
import com.raldefen.renrotix.internal.dataload.model.DataloadMonitorItem;
import com.raldefen.renrotix.internal.dataload.ui.DataloadDialog;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.DataCopyStatusWidgetInput;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.update.UpdateService;
import com.raldefen.renrotix.internal.update.UpdateUtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloadService {
	private static final Logger logger = LoggerFactory.getLogger(DataloadService.class);
	
	/**
	 * Name of a run's log file, which sits inside that run's folder; openRunLog and
	 * copyDataloadRunLog resolve it through getDataloadRunFile(DataloadRun).
	 */
	public static final String DATALOAD_RUN_LOG_FILE = "raldefen-dataload-run.log";

	/**
	 * Name of each run's JSON file; readDataloadRuns finds a dataload's runs by listing files with
	 * this name under its folder.
	 */
	public static final String DATALOAD_RUN_JSON_FILE = "raldefen-dataload-run.json";
	/**
	 * Name of the definition file; getDataloadsWithoutCheck discovers every dataload by listing
	 * files with this name.
	 */
	public static final String DATALOAD_JSON_FILE = "raldefen-dataload.json";
	/**
	 * Name of the per-dataload counters file from which getRunNumber draws run numbers.
	 */
	public static final String COUNTERS_JSON_FILE = "raldefen-dataload-counters.json";

	/**
	 * Eager singleton: the constructor runs during class initialization, so the monitor is
	 * scheduled and all dataloads are read the first time the class is touched.
	 */
	public static final DataloadService INSTANCE = new DataloadService();

	/**
	 * The same job is passed to DataloadRunner on every start; ensureRunMonitorRunning may swap in
	 * a new job, so callers always read it through this field.
	 */
	private DataloadRunStatusMonitorJob statusMonitor = new DataloadRunStatusMonitorJob();
	private EventService eventService = EventService.instance;
	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private DataloadRunner dataloadRunner = new DataloadRunner();
	
	/**
	 * Singleton
	 */
	private DataloadService() {
		// The job is scheduled first, and then the in-progress runs found on disk are handed to
		// it.
		Utils.scheduleJob(statusMonitor);

		// Any failure while reading runs is logged and swallowed; an exception escaping here would
		// fail the static INSTANCE initialization and make the class unusable.
		try {
			getInProgressRuns().forEach(run -> {
				String runFile = run.getDataload_run_file();
				// Only runs that carry a run file path are passed to the monitor.
				if (Dtils.isNotBlank(runFile)) {
					statusMonitor.monitor(run.getDataload(), run,runFile);
				}
			});
		} catch (Exception e) {
			Utils.logException(e);
		}
	}
	
	public void ensureRunMonitorRunning() {
		// When the job has stopped, a new job takes over the old job's run files, so runs it was
		// tracking keep being tracked.
		if(!statusMonitor.isRunning()) {
			logger.info("Dataload Run Monitor is not running so starting it...");
			
			// This local shadows the field, which is why the next lines use "this." to reach the
			// old job.
			DataloadRunStatusMonitorJob statusMonitor = new DataloadRunStatusMonitorJob();
			statusMonitor.setRunFiles(this.statusMonitor.getRunFiles());
			// The field is replaced before scheduling, so later startDataload calls pass the new
			// job to the runner.
			this.statusMonitor = statusMonitor;
			Utils.scheduleJob(this.statusMonitor);
		}
	}

	/** Returns a list of in-progress dataload runs */
	public List<DataloadRun> getInProgressRuns(){
		// Statuses have already passed through processDerivedRunStatus, so a run with a cancel
		// marker, or one stale for over a day, is not counted as in progress.
		List<DataloadRun> runs = new ArrayList<>();
		
		// Goes through getDataloads, so when the license allows zero dataloads the result is
		// empty.
		getDataloads().forEach(d -> {
			getDataloadRuns(d).stream()
				.filter(r -> r.getStatus() == RunStatus.created || r.getStatus() == RunStatus.processing)
				.forEach(r -> runs.add(r));
		});
		
		logger.info("In progress dataload runs are " + runs);
		
		return runs;
	}

	/** 
	 * Adds New data job and returns the file
	 */
	public String addNew(Dataload dataload) {
		// A fresh id and creation time are set on every call, which is why duplicate() gets its
		// own folder instead of overwriting the source.
		dataload.setId(Utils.generateId());
		dataload.setCreated_at(ZonedDateTime.now());

		// The file is written before the event is published, so listeners that reread the
		// workspace find it.
		String file = saveDataload(dataload);
		eventService.publish(Events.Dataload_Added, dataload);

		return file;
	}

	public List<Dataload> getDataloads(){
		int dataloadsCount = LicenseLimits.instance.getDataloadsCount();
		// Only a limit of exactly zero hides dataloads; any other limit returns everything found
		// on disk.
		if(dataloadsCount == 0) {
			return new ArrayList<>();
		}

		List<Dataload> dataloads = getDataloadsWithoutCheck();
		
		Comparator<Dataload> comp = (o1, o2) -> TypeUtils.compare(o1.getCreated_at(), o2.getCreated_at());
		// Reversed comparison on created_at, so the newest dataload comes first.
		dataloads.sort(comp.reversed());
		
		return dataloads;
	}
	
	public List<Dataload> getDataloadsWithoutCheck(){
		
		// Each definition file found is parsed; a file that reads as null is filtered out, so one
		// unreadable file does not hide the others.
		List<Dataload> dataloads = workspace.listFiles(workspace.getDataloadsDir(), DATALOAD_JSON_FILE)
				.stream().map(file -> {
					return WorkspaceManager.INSTANCE.readObjectIgnoreErrors(file, Dataload.class);
					})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		
		return dataloads;
	}
	
	/**
	 * Get all runs of the dataload, latest first
	 * 
	 * @param dataload
	 */
	public List<DataloadRun> getDataloadRuns(Dataload dataload) {
		// A null dataload yields an empty, mutable list.
		if(dataload == null) { return new ArrayList<>(); }
		
		List<DataloadRun> runs = readDataloadRuns(dataload);
		Comparator<DataloadRun> comp = (o1, o2) -> TypeUtils.compare(o1.getStarted_at(), o2.getStarted_at());
		// Reversed comparison on started_at, so the latest run comes first.
		runs.sort(comp.reversed());
		
		return runs;
	}
	
	public DataloadRun startDataload(Dataload dataload) {
		return startDataload(dataload, false, false, false, null);
	}
		
	/**
	 * Starts a new run of the dataload
	 * @param dataload
	 * @param debug
	 * @param noPrompts
	 */
	public DataloadRun startDataload(Dataload dataload, boolean dryRun, boolean debug, boolean noPrompts, Consumer<DataloadRun> finishedRunConsumer) {
		// This license check may throw, and it does so before any options are built or files
		// written.
		LicenseLimits.instance.ensureCanEditRunDataload();
		
		DataloadRunnerOptions options = new DataloadRunnerOptions();
		options.setDryRun(dryRun);
		options.setDebug(debug);
		options.setNoPrompts(noPrompts);
		options.setFinishedRunConsumer(finishedRunConsumer);
		// The null DmlJob marks an ordinary run; passing the shared monitor lets the runner
		// register the new run with it.
		return dataloadRunner.startNewRun(statusMonitor, null, dataload, options);
	}

	public void refreshDataload(Dataload dataload) {
		eventService.publish(Events.Dataload_Updated, new DataloadMonitorItem().setDataload(dataload));
	}

	public void refreshDataloads() {
		eventService.publish(Events.Dataloads_Updated);
	}

	public void preShutdown() {
		// The job is cancelled and its thread interrupted so it stops during shutdown.
		statusMonitor.cancel();
		statusMonitor.interrupt();
	}

	public void deleteDataloadRuns(List<DataloadRun> runs) {
		if(runs.isEmpty()) {
			return;
		}
		
		// Each run is reread from its run file, and its folder is resolved by
		// getDataloadRunDir(DataloadRun), which prefers the run file's parent directory.
		List<String> dataloadRunDirs = runs.stream().map(r -> getDataloadRunDir(readDataloadRun(r.getDataload_run_file())))
				.collect(Collectors.toList());
		
		// The confirmation text takes the dataload name from the first run only; readDataload
		// throws ResourceNotFoundException if that definition file is gone.
		DeleteFileFolderDialog dialog = new DeleteFileFolderDialog(Utils.getMainShell(), 
				"Delete selected " + dataloadRunDirs.size() + " Dataload Runs and its files?",
				"Are you sure you want to delete selected " + dataloadRunDirs.size() + " Dataload Runs belonging to [" + 
						readDataload(workspace.getDataloadsDir(), runs.get(0).getDataload_id()).getName() 
						+ "] and its associated files?",
				dataloadRunDirs);

		// Nothing is deleted unless the dialog returns OK.
		if(!Utils.isOk(dialog.open())) {
			return;
		}

		Utils.runInProgressDialog("Deleting Dataload Runs...", IProgressMonitor.UNKNOWN,
				monitor -> {
					// The dialog's folder choice applies to every run in the batch.
					boolean deleteDir = dialog.isDeleteDir();							
					for(DataloadRun run : runs) {
						// The run JSON is always removed; the run folder is removed only when the
						// user chose to delete folders.
						Dtils.deleteFileQuietly(run.getDataload_run_file());
						if(deleteDir) {
							Dtils.deleteDirQuietly(getDataloadRunDir(run));
						}
						
						// The event is published through Utils.syncExec, one per run, as each
						// deletion completes.
						Utils.syncExec(() -> eventService.publish(Events.DataloadRun_Deleted, run));
						
					 }
				});
	}

	public void openRunDir(DataloadRun dataloadRun) {
		// The folder is built from the default dataloads directory and the run's ids.
		String path = getDataloadRunDir(workspace.getDataloadsDir(), dataloadRun.getDataload_id(), dataloadRun.getId());
		Utils.openFolder(path);
	}

	/**
	 * Delete Dataloads and accompanying folders and files
	 */
	public void deleteDataloads(List<Dataload> dataloads) {
		if(dataloads.isEmpty()) {
			return;
		}

		// Check any runs in progress, then dont let delete 
		for(Dataload dataload : dataloads) {
			// Only runs in the processing state block deletion; created runs do not.
			boolean anyProcessing = getDataloadRuns(dataload).stream()
					.filter(run -> run.getStatus() == RunStatus.processing)
					.findAny().isPresent();
			
			if(anyProcessing) {
				Utils.openWarning("Run(s) in Progress", 
						"This Dataload [" + dataload.getName() + "] has one or more runs in progress. "
						+ "Please cancel or delete the In Proggress runs and then try to delete the Dataload.");
				// Returns at the first dataload with a processing run, so none of the selected
				// dataloads is deleted.
				return;
			}
		}

		// These folders are listed in the confirmation dialog.
		List<String> dataloadDirs = dataloads.stream().map(dl -> getDataloadDir(workspace.getDataloadsDir(), dl.getId()))
				.collect(Collectors.toList());
		DeleteFileFolderDialog dialog = new DeleteFileFolderDialog(Utils.getMainShell(),
				"Delete selected " + dataloads.size() + " Dataloads?",
				"Are you sure you want to delete selected " + dataloads.size() + " Dataloads "
						+ Dtils.mapValues(dataloads, dl -> dl.getName()) + "?", dataloadDirs);

		if(!Utils.isOk(dialog.open())) {
			return;
		}
		
		// The choice is read once after the dialog closes, before the background work starts.
		boolean deleteDir = dialog.isDeleteDir();
		
		Utils.runInProgressDialog("Deleting Dataloads", IProgressMonitor.UNKNOWN, monitor -> {
			for(Dataload dataload : dataloads) {
				// The definition file is removed even when the folder is kept, so the dataload
				// drops out of getDataloadsWithoutCheck while its runs stay on disk.
				Dtils.deleteFileQuietly(new File(getDataloadFile(workspace.getDataloadsDir(), dataload.getId())));

				if(deleteDir) {
					Dtils.deleteDirQuietly(new File(getDataloadDir(workspace.getDataloadsDir(), dataload.getId())));
				}

				Utils.syncExec(() -> eventService.publish(Events.Dataload_Deleted, dataload));
			}
        });

	}

	public void copyDataloadFolder(Dataload dataload) {
		Utils.copyToClipboard(Dtils.normalizeFilePath(getDataloadDir(workspace.getDataloadsDir(), dataload.getId())));
	}

	public void openDataloadFolder(Dataload dataload) {
		Utils.openFolder(getDataloadDir(workspace.getDataloadsDir(), dataload.getId()));
	}
	
	/**
	 * Process the cancelled status of the run i.e. if a cancel file exists then marks run as cancelled,
	 * and marks unfinished runs not updated in a day as errored
	 * @param run
	 */
	private DataloadRun processDerivedRunStatus(DataloadRun run) {
		// The marker is the run file path with ".cancel" appended; cancelDataloadRun writes it.
		File cancelFile = new File(run.getDataload_run_file() + ".cancel");
		// A marker overrides any stored status, finished ones included.
		if(cancelFile.exists()) {
			run.setStatus(RunStatus.cancelled);
		} else if( !run.getStatus().isFinished() && run.getUpdated_at() != null && run.getUpdated_at().isBefore(ZonedDateTime.now().minusDays(1))) {
			logger.warn("Dataload Run " + run + " has not been updated since a day so we are marking that as errored.");

			// The change is made only to the object in memory; the run file is not rewritten.
			run.setStatus(RunStatus.error);
			run.setMessage("Dataload Run status has not been updated in a day so marking the run as errored out.");
		}
		
		return run;
	}

	/** duplicate the dataload */
	public void duplicate(Dataload dataload) {
		// A deep clone keeps the copy's steps separate from the source; addNew then replaces the
		// id and creation time.
		Dataload newDataload = JsonMapper.INSTANCE.deepClone(dataload);
		newDataload.setName(dataload.getName() + " Copy");
		
		addNew(newDataload);
	}

	public void editDataload(Dataload dataload) {
		LicenseLimits.instance.ensureCanEditRunDataload();

		// The definition is reloaded by id through getDataloads, so the dialog edits what is on
		// disk rather than the object passed in.
		DataloadDialog dialog = new DataloadDialog(Utils.getMainShell(), getDataloadById(dataload.getId()));
		dialog.open();
	}

	public void updateDataload(Dataload dataload) {
		// Overwrites the definition file at the path derived from the id in the default dataloads
		// directory.
		saveDataload(dataload);
		
		eventService.publish(Events.Dataload_Updated, dataload);
	}

	public void openRunLog(DataloadRun dataloadRun) {
		// The log path comes from the default dataloads directory and the run's ids.
		File logFile = getDataloadRunFile(dataloadRun);
		if(!logFile.exists()) {
			// A missing log file is reported in the status line rather than thrown.
			Utils.setStatusError("Log file " + logFile + " doesn't exist!");
		} else {
			Utils.openFileInternally(logFile.toString());
		}
	}

	public void cancelDataloadRun(DataloadRun run, boolean promptUser) {
		if(promptUser) {
			// Declining returns before any marker is written.
			if(!Utils.openQuestion("Cancel the run?",
					"Are you sure you want to cancel the run started at [" + Utils.formatDateTimeForDisplay(run.getStarted_at()) + "]?")){
				return;
		    }
		}
		
		File file = new File(run.getDataload_run_file());
		File cancelFile = new File(file.getAbsolutePath() + ".cancel");
		
		// The marker contains a JSON cancelled_at timestamp; processDerivedRunStatus only checks
		// whether it exists.
		Dtils.writeFile(cancelFile, JsonMapper.INSTANCE.toJsonUnchecked(Dtils.mapOf("cancelled_at", ZonedDateTime.now())));
		
		// Only the object in memory is updated, and the event lets views refresh without rereading
		// the file.
		run.setStatus(RunStatus.cancelled);
		eventService.publish(Events.DataloadRun_Updated, run);
	}
	
	/*************************************************************************
	 * Helper methods
	 */

	/**
	 * Save the Dataload to persistent storage
	 * 
	 * @param dataload
	 */
	private String saveDataload(Dataload dataload) {
		return saveDataload(getDataloadFile(workspace.getDataloadsDir(), dataload.getId()), dataload);
	}
	
	private String saveDmlDataload(Dataload dataload) {
		// DML dataloads are saved under their own directory, so getDataloadsWithoutCheck, which
		// lists only the default one, does not see them.
		return saveDataload(getDataloadFile(workspace.getDataloadsDmlDir(), dataload.getId()), dataload);
	}

	/**
	 * Save the dataload to specific file
	 * @param dataload
	 * @param file 
	 */
	private String saveDataload(String file, Dataload dataload) {
		workspace.saveObject(file, dataload);	
		
		return file;
	}

	public int getRunNumber(Dataload dataload, DataloadRunnerOptions options) {
		// The counters file lives in the options' dataloads directory, so DML and SOQL bulk runs
		// count separately from ordinary runs.
		String counterFile = getDataloadCountersFile(options.getDataloadsDir(), dataload.getId());
		// DML runs use the fixed key "dmlcounter"; every other run is counted under its dataload
		// id.
		return CounterService.instance.getNewCount(counterFile, options.isDml() ? "dmlcounter" : dataload.getId());
	}

	/**
	 * Read all runs under the dataload
	 * 
	 * @param dataload
	 * @return
	 */
	public List<DataloadRun> readDataloadRuns(Dataload dataload) {
		// Runs are listed only under the default dataloads directory. Files that read as null are
		// dropped, and each run gets its derived status.
		List<DataloadRun> collect = workspace
				.listFiles(getDataloadDir(workspace.getDataloadsDir(), dataload.getId()), DATALOAD_RUN_JSON_FILE)
				.stream().map(this::readDataloadRun).filter(Objects::nonNull)
				.map(run -> processDerivedRunStatus(run))
				.collect(Collectors.toList());
		return collect;
	}

	public DataloadRun readDataloadRun(String file) {
		if(file == null) {
			return null;
		}
		// A null result means the file could not be read as a run.
		DataloadRun run = workspace.readObjectIgnoreErrors(file.toString(), DataloadRun.class);
		if(run == null) { 
			return null; 
		}
		
		// The path the run was actually read from is stored on it, so cancel and delete later act
		// on that same file.
		run.setDataload_run_file(file);
		
		processDerivedRunStatus(run);
		return run;
	}

	/** Saves the newly created data load run and returns its file */
	public String createDataloadRun(Dataload dataload, DataloadRun run, DataloadRunnerOptions options) {
		// The run file path uses the options' dataloads directory, so DML and bulk runs are
		// written beside their own definitions.
		String file = this.getDataloadRunFile(options.getDataloadsDir(), dataload.getId(), run.getId());
		run.setDataload_run_file(file);
		workspace.saveObject(run.getDataload_run_file(), run);
		return run.getDataload_run_file();
	}

	public String getDataloadDir(String dataloadsDir, String id) {
		// Paths are joined with "/" and not normalized. For example, dir "/ws/dl" and id "a1" give
		// "/ws/dl/dataload-a1".
		return dataloadsDir + "/dataload-" + id;
	}

	public String getDataloadRunDir(String dataloadsDir, String dataloadId, String dataloadRunId) {
		// For example, "/ws/dl", "a1" and "r7" give "/ws/dl/dataload-a1/run-r7".
		return getDataloadDir(dataloadsDir, dataloadId) + "/run-" + dataloadRunId;
	}

	public String getDataloadFile(String dataloadsDir, String id) {
		return getDataloadDir(dataloadsDir, id) + "/" + DATALOAD_JSON_FILE;
	}

	public String getDataloadCountersFile(String dataloadsDir, String id) {
		return getDataloadDir(dataloadsDir, id) + "/" + COUNTERS_JSON_FILE;
	}

	public String getDataloadRunFile(String dataloadsDir, String dataloadId, String dataloadRunId) {
		// Continuing that example, the run file is
		// "/ws/dl/dataload-a1/run-r7/raldefen-dataload-run.json".
		return getDataloadRunDir(dataloadsDir, dataloadId, dataloadRunId) + "/" + DATALOAD_RUN_JSON_FILE;
	}

	public String getDataloadRunDir(DataloadRun run) {
		// The parent of the stored run file is used first, so runs saved under the DML or SOQL
		// bulk directories resolve to their real folders.
		if(Dtils.isNotBlank(run.getDataload_run_file())) {
			return new File(run.getDataload_run_file()).getParent();
		}
		
		// Without a stored run file, the folder is derived from the default dataloads directory.
		return getDataloadRunDir(WorkspaceManager.INSTANCE.getDataloadsDir(), run.getDataload_id(), run.getId());
	}

	/* Reads the dataload, failing if its file is not found */
	public Dataload readDataload(String dataloadsDir, String id) {
		String dataloadFile = getDataloadFile(dataloadsDir, id);
		// Reads the file directly without the license check in getDataloads; a null result becomes
		// ResourceNotFoundException.
		Dataload dataload = workspace.readObjectIgnoreErrors(dataloadFile, Dataload.class);
		if(dataload == null) {
			throw new ResourceNotFoundException("Dataload info file not found for id " + id + " at " + dataloadFile);
		}
		
        return dataload;
	}

	public void openDataloadConfigFile(Dataload dataload) {
		Utils.openFileInternally(getDataloadFile(workspace.getDataloadsDir(), dataload.getId()));
	}

	public void copyDataloadConfigFile(Dataload dataload) {
		Utils.copyToClipboard(Dtils.normalizeFilePath(getDataloadFile(workspace.getDataloadsDir(), dataload.getId())));
	}

	public void openRunFile(DataloadRun run) {
		Utils.openFileInternally(run.getDataload_run_file());
	}

	public void viewDataloaderVersion() {
		Utils.showInfo("Dataloader Version", "Installed dataloader version is " + UpdateUtils.getCurrentDataloaderVersion());
	}

	public void updateDataloader() {
		UpdateService.INSTANCE.updateDataloader(true);
	}
	
	public void openStatusFiles(DataloadRun dataloadRun) {
		getStatusFiles(dataloadRun).forEach(f -> openUrlOrFile(f));
	}

	public void openStatusDirs(DataloadRun dataloadRun) {
		Utils.openFolders(getStatusFiles(dataloadRun));
	}
	
	public void copyStatusFiles(DataloadRun dataloadRun) {
		// Copies status files one per line, in step order with duplicates removed.
		Utils.copyToClipboard(gatherStepFiles(dataloadRun, s -> s.getStatus_urls()).stream().collect(Collectors.joining("\n")));
	}
	
	public List<String> getOutputFiles(DataloadRun dataloadRun){
		return gatherStepFiles(dataloadRun, s -> s.getOutput_urls());
	}

	public List<String> getStatusFiles(DataloadRun dataloadRun){
		return gatherStepFiles(dataloadRun, s -> s.getStatus_urls());
	}

	public List<String> getInputFiles(DataloadRun dataloadRun){
		return gatherStepFiles(dataloadRun, s -> s.getInput_urls());
	}

	private List<String> gatherStepFiles(DataloadRun dataloadRun, Function<DataloadStep, List<String>> fileProvider) {
		List<String> files = gatherStepValues(dataloadRun, fileProvider);

		// Entries starting with "http" stay as they are; the others are path-normalized before
		// distinct(), so two spellings that normalize to the same path collapse into one.
		files = files.stream().map(f -> f.startsWith("http") ? f : Dtils.normalizeFilePath(f))
				.distinct()
				.collect(Collectors.toList());
		
		return files;
	}
	
	private List<String> gatherStepValues(DataloadRun dataloadRun, Function<DataloadStep, List<String>> valueProvider) {
		List<String> values = new ArrayList<>();
		// Values come from the dataload snapshot stored inside the run, not from the current
		// definition; without one the list is empty.
		if(dataloadRun.getDataload() == null || dataloadRun.getDataload().getSteps() == null) {
			return values;
		}
		
		for(DataloadStep step : dataloadRun.getDataload().getSteps()) {
			List<String> stepFiles = valueProvider.apply(step);
			
			if(stepFiles != null && !stepFiles.isEmpty()) {
				// Null entries are dropped, and the order follows the steps.
				values.addAll(stepFiles.stream().filter(Objects::nonNull).collect(Collectors.toList()));
			}
		}
		
		return values;
	}

	public void openInputFiles(DataloadRun dataloadRun) {
		getInputFiles(dataloadRun).forEach(s -> openUrlOrFile(s));
	}

	private void openUrlOrFile(String s) {
		// The "http" prefix test also catches https URLs.
		if(s.startsWith("http")) {
			Utils.openUrl(s);
		} else {
			Utils.openFileInternally(s);
		}
	}

	public void openOutputFiles(DataloadRun dataloadRun) {
		getOutputFiles(dataloadRun).forEach(s -> openUrlOrFile(s));
	}
	
	public void copyOutputFiles(DataloadRun dataloadRun) {
		Utils.copyToClipboard(getOutputFiles(dataloadRun).stream().collect(Collectors.joining("\n")));
	}

	public void copyInputFiles(DataloadRun dataloadRun) {
		Utils.copyToClipboard(getInputFiles(dataloadRun).stream().collect(Collectors.joining("\n")));
	}

	public void openOutputDirs(DataloadRun dataloadRun) {
		Utils.openFolders(getOutputFiles(dataloadRun));
	}

	public void openInputDirs(DataloadRun dataloadRun) {
		Utils.openFolders(getInputFiles(dataloadRun));
	}

	public void copyRunConfigFile(DataloadRun run) {
		Utils.copyToClipboard(Dtils.normalizeFilePath(run.getDataload_run_file()));
	}

	/**
	 * The license check and the connection check both run before the dialog opens; the null
	 * argument opens it for a new dataload.
	 */
	public void addNew() {
		LicenseLimits.instance.ensureCanAddNewDataload();
		
		if(ConnectionService.INSTANCE.getConnections().isEmpty()) {
			throw new BusinessException("There are no Salesforce connections. Please create a salesforce connection and try again.");
		}
		
		DataloadDialog dialog = new DataloadDialog(Utils.getMainShell(), null);
		dialog.open();
	}

	public void copyDataloadRunLog(DataloadRun dataloadRun) {
		Utils.copyToClipboard(Dtils.getAbsolutePath(getDataloadRunFile(dataloadRun)));
	}

	private File getDataloadRunFile(DataloadRun dataloadRun) {
		// Points to the run's log file inside the run folder derived from the default dataloads
		// directory.
		return new File(getDataloadRunDir(workspace.getDataloadsDir(), dataloadRun.getDataload_id(), dataloadRun.getId()) + "/" + DATALOAD_RUN_LOG_FILE);
	}

	public void copyRunDir(DataloadRun dataloadRun) {
		Utils.copyToClipboard(Dtils.normalizeFilePath(getDataloadRunDir(workspace.getDataloadsDir(), dataloadRun.getDataload_id(), dataloadRun.getId())));		
	}

	public void refreshDataloadRun(DataloadRun dataloadRun) {
		eventService.publish(Events.DataloadRun_Updated, dataloadRun);
	}

	public void copyInputDir(DataloadRun dataloadRun) {
		// Each parent folder is taken with File and not deduplicated, so several inputs in one
		// folder repeat that folder.
		Utils.copyToClipboard(getInputFiles(dataloadRun).stream().map(s -> new File(s).getParent()).collect(Collectors.joining("\n")));
	}

	public void copyOutputDirs(DataloadRun dataloadRun) {
		Utils.copyToClipboard(getOutputFiles(dataloadRun).stream().map(s -> new File(s).getParent()).collect(Collectors.joining("\n")));
	}

	public void copyStatusDirs(DataloadRun dataloadRun) {
		Utils.copyToClipboard(getStatusFiles(dataloadRun).stream().map(s -> new File(s).getParent()).collect(Collectors.joining("\n")));
	}

	public Dataload getDataloadById(String dataloadId) {
		// Ids match case-insensitively through getDataloads, so the result is null when the
		// license allows zero dataloads.
		return getDataloads().stream().filter(dl -> dl.getId().equalsIgnoreCase(dataloadId)).findFirst().orElse(null);
	}
	
	public List<String> getBulkJobIds(DataloadRun run){
		// Each step contributes up to two ids, input first and then output; blank ones are left
		// out.
		return gatherStepValues(run, s -> Utils.listOfNotBlanks(getBulkJobId(s.getInput()), getBulkJobId(s.getOutput())));
	}
	
	private String getBulkJobId(StepSource stepSource) {
		if(stepSource == null) { return null;}
		
		return stepSource.getString("bulk_job_id");
	}

	public void openBulkJobIdPages(DataloadRun dataloadRun) {
		if(dataloadRun.getDataload() == null || dataloadRun.getDataload().getSteps() == null) {
			return;
		}
		
		for(DataloadStep step : dataloadRun.getDataload().getSteps()) {
			StepSource input = step.getInput();
			// Only sfdc sources with a bulk job id are opened. The connection is looked up by the
			// name in the source URL, and a missing connection is skipped silently.
			if(input != null && input.isSfdc() && Dtils.isNotBlank(getBulkJobId(input))) {
				Connection conn = ConnectionService.INSTANCE.getConnectionByName(input.getUrlObj().getName());
				if(conn != null) {
					conn.openSalesforcePath("/" + getBulkJobId(input));
				}
			}
			
			StepSource output = step.getOutput();
			if(output != null && output.isSfdc() && Dtils.isNotBlank(getBulkJobId(output))) {
				Connection conn = ConnectionService.INSTANCE.getConnectionByName(output.getUrlObj().getName());
				if(conn != null) {
					conn.openSalesforcePath("/" + output.getString("bulk_job_id"));
				}
			}
		}
	}

	public List<String> getInputFiles(Dataload dataload) {
		List<String> paths = new ArrayList<>();
		
		for(DataloadStep s : dataload.getSteps()) {
			if(s.getInput() == null || s.getInput().getUrlObj() == null) { continue; }
				
			// File or gsheet inputs only; a gsheet URL comes from the "gsheet_url" setting, and a
			// file path is kept only if Dtils.isValidFile accepts it.
			if(s.getInput().getType().isFile() || s.getInput().getType().isGsheet()) {
				if(s.getInput().getUrlObj().isGSheet()) {
					String url = s.getInput().getString("gsheet_url");
					paths.add(url);
				} else {
					String path = s.getInput().getUrlObj().getPath();
					if(Dtils.isValidFile(path)) { 
						paths.add(path);
					}
				}
			}
		}
		
		return paths;
	}

	public List<String> getAttachmentLocations(Dataload dataload) {
		if(dataload == null) {
			return Dtils.listOf();
		} 
		List<String> paths = new ArrayList<>();
		for (DataloadStep s : dataload.getSteps()) {
			// A step without an input is skipped entirely, so its output's attachments folder is
			// not collected either.
			if (s.getInput() == null) {
				continue;
			}

			String folder = s.getInput().getString("attachments_folder");
			if (Dtils.isNotBlank(folder)) {
				paths.add(folder);
			}

			// Input folders come before output folders within each step.
			folder = s.getOutput() == null ? null : s.getOutput().getString("attachments_folder");
			if (Dtils.isNotBlank(folder)) {
				paths.add(folder);
			}
		}

		return paths;
	}

	public void openInputFiles(Dataload dataload) {
		getInputFiles(dataload).forEach(this::openUrlOrFile);
	}

	public void openAttachmentFolders(Dataload dataload) {
		getAttachmentLocations(dataload).forEach(this::openUrlOrFile);
	}

	public void copyInputFiles(Dataload dataload) {
		Utils.copyToClipboard(getInputFiles(dataload).stream().collect(Collectors.joining("\n")));
	}

	public void copyAttachmentFolders(Dataload dataload) {
		Utils.copyToClipboard(getAttachmentLocations(dataload).stream().collect(Collectors.joining("\n")));
	}

	public void startDmlDataload(DmlJob dml) {
		// The script type decides the step type; getDmlDataloadType throws for unsupported types
		// before anything is saved.
		ScriptType type = ScriptExecutor.instance.getScriptType(dml.getSql());
		
		Dataload dataload = new Dataload();
		dataload.setId(Utils.generateId());
		dataload.setCreated_at(ZonedDateTime.now());
		dataload.setName("Dml dataload - " + dml.getConnection() + " - " + type);
		
		DataloadStep step = new DataloadStep();
		step.setName("Dml dataload step - " + type);
		step.setType(getDmlDataloadType(type));
		step.setActive(true);
		// The input is the sfdc connection carrying the SQL and the write batch size and thread
		// count taken from preferences; no output is set.
		step.setInput(new StepSource().setUrl("sfdc:" + dml.getConnection())
				.setString("sql", dml.getSql())
				.setInt("write_batch_size", Preferences.getQueryResultsWriteBatchSize())
				.setInt("write_threads", Preferences.getQueryResultsWriteThreads())
				);
		
		dataload.getSteps().add(step);
		
		// Saved under the DML directory before starting, and the DML job keeps the id so
		// deleteDmlDataload can find the folder later.
		saveDmlDataload(dataload);
		
		dml.setDataloadId(dataload.getId());
		
		DataloadRunnerOptions options = new DataloadRunnerOptions();
		// The DML directory and the DML flag make the runner store runs and counters there, under
		// the shared "dmlcounter" key.
		options.setDataloadsDir(WorkspaceManager.INSTANCE.getDataloadsDmlDir());
		options.setDml(true);
		dataloadRunner.startNewRun(statusMonitor, dml, dataload, options);
	}

	public DataloadRun startSoqlBulkApiDataload(Connection conn, String soql, boolean pkchunking) {
		Dataload dataload = new Dataload();
		dataload.setId(Utils.generateId());
		dataload.setCreated_at(ZonedDateTime.now());
		dataload.setName("Query via Bulk Api - " + conn.getName());
		// Notifications are cleared on the definition itself.
		dataload.setNotifications(null);
		
		DataloadStep step = new DataloadStep();
		step.setName("Query via Bulk Api");
		step.setType(DataloadType.export);
		step.setActive(true);
		StepSource source = new StepSource().setUrl("sfdc:" + conn.getName()).setString("soql", soql)
				.setString("api_type", "bulk")
				.setString("read_api_type", "bulk")
				;
		if(pkchunking) {
			// Without pkchunking the setting is left out of the source rather than set to false.
			source.setBoolean("bulk_api_pk_chunking_enabled", true);
		}
		step.setInput(source);
		// The "${run.dir}" placeholder is stored literally here.
		step.setOutput(new StepSource().setUrl("file://${run.dir}"));
		
		dataload.getSteps().add(step);
		
		String file = getDataloadFile(workspace.getDataloadsSoqlBulkApiDir(), dataload.getId());
		saveDataload(file,  dataload);
		
		// The dataload JSON and its runs are saved under the SOQL bulk API dir, where the runner
		// reads the dataload. They run without status monitoring and without default notifications.
		return dataloadRunner.startNewRun(statusMonitor, null, dataload, new DataloadRunnerOptions()
				.setIncludeDefaultNotifications(false)
				.setMonitorStatus(false)
				.setDataloadsDir(workspace.getDataloadsSoqlBulkApiDir()));
	}
	
	private DataloadType getDmlDataloadType(ScriptType type) {
		// Checked in this order and the first match wins; anything else throws
		// UnsupportedOperationException.
		if(type.isDelete()) { return DataloadType.sql_delete; }
		if(type.isUpdate()) { return DataloadType.sql_update; }
		if(type.isPurge()) { return DataloadType.sql_purge; }
		if(type.isUndelete()) { return DataloadType.sql_undelete; }
		
		throw new UnsupportedOperationException("Script type " + type + " is not supported");
	}

	public void deleteDmlDataload(DmlJob dml) {
		// Removes the whole folder, including every run of this DML dataload.
		Dtils.deleteDir(new File(getDataloadDir(workspace.getDataloadsDmlDir(), dml.getDataloadId())));
	}

	public void forceUpdateDataloader() {
		// Deletes the existing dataloader jar files and then starts the normal update.
		UpdateUtils.deleteDataloaderJarFiles();
		updateDataloader();
	}

	public void viewDataCopyStatus(DataloadRun dataloadRun) {
		// Opens the widgeted editor by its id on this run's data copy status.
		Utils.openEditor("com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditor", new DataCopyStatusWidgetInput(dataloadRun));
	}

	public void renameConnection(String oldName, String newName) {
		// Covers only dataloads in the default directory, skips the license check, and rewrites
		// every definition even when nothing matched.
		for (Dataload dl : getDataloadsWithoutCheck()) {
			for (DataloadStep step : dl.getSteps()) {
				renameConnection(oldName, newName, step);
			}

			saveDataload(dl);
		}
	}

	private void renameConnection(String oldName, String newName, DataloadStep step) {
		String url = step.getInput() == null ? null : step.getInput().getUrl();
		// The "sfdc:" prefix is matched case-sensitively and the name case-insensitively. For
		// example, "sfdc:Prod" with oldName "prod" becomes "sfdc:" plus newName.
		if (Dtils.isNotBlank(url) && url.startsWith("sfdc:")
				&& StringUtils.substringAfter(url, "sfdc:").equalsIgnoreCase(oldName)) {
			step.getInput().setUrl("sfdc:" + newName);
		}

		// Output is optional, unlike input, which is tested for null above.
		if (step.getOutput() != null) {
			url = step.getOutput().getUrl();
			if (Dtils.isNotBlank(url) && url.startsWith("sfdc:")
					&& StringUtils.substringAfter(url, "sfdc:").equalsIgnoreCase(oldName)) {
				step.getOutput().setUrl("sfdc:" + newName);
			}
		}
	}

	public Dataload getDataloadByName(String dataJobName) {
		// Names match case-insensitively; with duplicate names, the newest dataload wins because
		// getDataloads sorts newest first.
		return getDataloads().stream().filter(dl -> dl.getName().equalsIgnoreCase(dataJobName)).findFirst().orElse(null);
	}

}
