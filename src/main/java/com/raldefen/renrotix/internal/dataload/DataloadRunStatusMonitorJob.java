/*
 * A background Eclipse job polls the run files registered through monitor() and stops watching
 * each one when its run ends. On each pass it reads a file's DataloadRun, stores it on the monitor
 * item, and publishes an update event. For a DML item the event carries the DML job, otherwise it
 * carries the run. When a run finishes, its output files go into recent files, its API usage is
 * counted per connection, and a completion event is published. The loop polls every 2 seconds
 * while files are registered. It backs off to 30 seconds when none are, and ends after more than
 * five empty polls in a row.
 */
package com.raldefen.renrotix.internal.dataload;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.renrotix.internal.connection.ApiUsageService;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.dataload.model.DataloadMonitorItem;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.logger.RenrotixLogger;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DataloadRunStatusMonitorJob extends Job {

	private static final RenrotixLogger logger = new RenrotixLogger(
			"com.raldefen.renrotix.internal.dataload.DataloadStatusMonitor");

	private static final int DATALOAD_STATUS_UPDATE_SECS_LONG = 30;
	private static final int DATALOAD_STATUS_UPDATE_SECS_SHORT = 2;

	// run file path -> monitor item
	private ConcurrentMap<String, DataloadMonitorItem> runFiles = new ConcurrentHashMap<>();
	private EventService eventService = EventService.instance;

	private Thread thread;
	/**
	 * Counts consecutive polls that found no registered files; it resets to 0 as soon as any file
	 * is registered.
	 */
	private int longPollAttempts = 0;
	private boolean running = true;

	public DataloadRunStatusMonitorJob() {
		super("Dataload Run Status Monitor");
		this.setPriority(Job.LONG);
		this.setSystem(true);
	}

	/**
	 * Reports true only while the loop has not returned and the thread that entered run() is still
	 * alive.
	 */
	public boolean isRunning() {
		if (this.running && this.thread != null && this.thread.isAlive())
			return true;
		else
			return false;
	}

	public void setRunFiles(ConcurrentMap<String, DataloadMonitorItem> runFiles) {
		this.runFiles = runFiles;
	}

	public ConcurrentMap<String, DataloadMonitorItem> getRunFiles() {
		return this.runFiles;
	}

	// Periodically Monitor the files specified by dataloadRun and dmlExecution
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The thread is kept so that isRunning() and interrupt() can act on it.
		this.thread = Thread.currentThread();
		// loop every sometime and check the dataload status json files
		logger.info("Starting Dataload Status Monitoring");

		while (true) {
			try {
				if (monitor.isCanceled()) {
					logger.info("Exiting the DataloadService Run status monitor");
					this.running = false;
					return Status.OK_STATUS;
				}

				try {

					// Completed paths are gathered during the pass and removed only after every
					// key has been checked.
					List<String> completedFiles = new ArrayList<>();

					// keySet access is thread safe, so we can access safe
					runFiles.keySet().forEach(file -> {
						if (checkRunStatus(file)) {
							logger.info("Run completed and hence stopping the monitoring of " + file);
							completedFiles.add(file);
						}
					});

					completedFiles.forEach(file -> runFiles.remove(file));

				} catch (Throwable e) {
					Utils.logException(e);
				}

				if (runFiles.isEmpty()) {
					longPollAttempts++;
					// Example: once the map stays empty, polls 1 to 5 each sleep 30 seconds and
					// poll 6 exits, so the job ends about 150 seconds after the last file leaves.
					if (longPollAttempts > 5) {
						// there is no more any runs for this, so thread must be cancelled
						monitor.setCanceled(true);
						logger.info("No dataloads are running so exiting the run monitor");
						this.running = false;
						return Status.OK_STATUS;
					}

					Dtils.sleepSecs(DATALOAD_STATUS_UPDATE_SECS_LONG);
				} else {
					longPollAttempts = 0;
					Dtils.sleepSecs(DATALOAD_STATUS_UPDATE_SECS_SHORT);
				}
			} catch (Throwable e) {
				// This catch keeps the loop going after any failure, including one from a sleep.
				Utils.logException(e);
			}
		}
	}

	/**
	 * Returns true when monitoring of the file should stop: the file is gone, it failed to read
	 * more than 30 times in a row, or its run status is finished.
	 */
	private boolean checkRunStatus(String file) {

		if (!new File(file).exists()) {
			logger.info("Dataload Run file not found so concluding it as run completed");
			return true;
		}
		DataloadMonitorItem monitorItem = runFiles.get(file);

		DataloadRun run = WorkspaceManager.INSTANCE.readObject(file, DataloadRun.class);
		if (run == null) {
			// file may not be accessible yet, try some time later
			if (monitorItem.getReadErrors() > 30) {
				logger.info(
						"Dataload Run file could not be read upto configured attempts of 30 tries so concluding the run as finished");
				return true;
			}
			// A failed read adds one to the item's error count, and a successful read resets it to
			// 0.
			monitorItem.setReadErrors(monitorItem.getReadErrors() + 1);
			return false;
		}
		monitorItem.setReadErrors(0);

		monitorItem.setDataloadRun(run);

		if (monitorItem.getDmlExecution() == null) {
			eventService.publish(Events.DataloadRun_Updated, monitorItem.getDataloadRun());
		} else {
			eventService.publish(Events.Dml_Updated, monitorItem.getDmlExecution());
		}

		if (run.getStatus().isFinished()) {

			RecentFilesService.INSTANCE.addToRecentFiles(DataloadService.INSTANCE.getOutputFiles(run));

			captureApiUsage(run);

			if (monitorItem.getDmlExecution() == null) {
				eventService.publish(Events.DataloadRun_Completed, monitorItem.getDataloadRun());
			} else {
				// For a DML item the finished state is announced with a second update event, not a
				// completion event.
				eventService.publish(Events.Dml_Updated, monitorItem.getDmlExecution());
			}

			logger.info("Dataload run status shows as finished so concluding it as finished " + run.getStatus());
			return true;
		}

		return false;
	}

	// Example usage:
	// "api_usage": {
	// "conn_salesforce001": { "bulk": 100, "batch": 200 },
	// "conn_salesforce002": { "bulk": 10, "batch": 20 }
	// }
	private void captureApiUsage(DataloadRun run) {
		Map<String, Map<String, Long>> apiUsage = run.getApi_usage();

		if (apiUsage == null)
			return;

		// Connections not found by name are skipped, and each count is narrowed to an int before
		// it is added.
		for (String connName : apiUsage.keySet()) {
			Connection conn = ConnectionService.INSTANCE.getConnectionByName(connName);
			if (conn == null)
				continue;

			for (String type : apiUsage.get(connName).keySet()) {
				ApiUsageService.instance.incrementApi(conn, type,
						Long.valueOf(apiUsage.get(connName).get(type)).intValue());
			}
		}
	}

	public void monitor(Dataload dataload, DataloadRun dataloadRun, String runFile) {
		monitor(null, dataload, dataloadRun, runFile);
	}

	public void monitor(DmlJob dmlExecution, Dataload dataload, DataloadRun dataloadRun, String runFile) {
		DataloadMonitorItem event = new DataloadMonitorItem().setDataload(dataload).setDataloadRun(dataloadRun)
				.setDmlExecution(dmlExecution);
		// Registering a path that is already registered replaces its monitor item.
		runFiles.put(runFile, event);
	}

	public void interrupt() {
		if (thread != null) {
			// The interrupt only wakes the thread; the outer catch in run() logs any resulting
			// exception and polling continues unless the job is cancelled.
			thread.interrupt();
			Dtils.sleepMs(50);
		}
	}
}
