/*
 * Polls the server's debug log list in a background system job. Each round it hands the editor the
 * logs that started after the previous poll, belong to the streaming user and have not been sent
 * before. run loops until the monitor is cancelled and sleeps for the preference interval between
 * rounds. While paused it only updates the status, unless interrupt() has asked for a single
 * refresh. The setters change the pause flag, user and start time that the loop reads on its next
 * round.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogStreamingEditor;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogStreamingJob extends Job {
	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.renrotix.internal.metadata.debuglog.DebugLogStreamingJob");
	private Connection conn;
	private DebugLogStreamingEditor editor;
	/**
	 * Starts at construction, so by default only logs started after the job is created are
	 * streamed; setLastRefreshTime can move it.
	 */
	private ZonedDateTime lastRefreshTime = ZonedDateTime.now();
	private DebugLogService service = DebugLogService.instance;
	/**
	 * Grows for the life of the job and keeps a log from being sent twice, since each poll sees
	 * the whole cached server list and not only the new rows.
	 */
	private List<String> refreshedDebugLogIds = new ArrayList<>();
	private UserRecord streamingUser;
	/**
	 * Captured when run starts so interrupt() has a thread to interrupt; while it is still null,
	 * only the refresh flag is set.
	 */
	private volatile Thread thread;
	private boolean paused;
	private volatile boolean oneTimeRefresh;

	public DebugLogStreamingJob(Connection conn, UserRecord streamingUser, DebugLogStreamingEditor editor) {
		super("Log Streaming Job - " + conn.getName());
		this.conn = conn;
		this.streamingUser = streamingUser;
		this.editor = editor;
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		thread = Thread.currentThread();
		logger.info("Starting the debug log streaming job [" + getName() + "] for " + streamingUser.getUsername());
		while (true) {
			if (monitor.isCanceled()) {
				logger.info("Debug Log Streaming for job [" + getName() + "] cancelled so exiting");
				return Status.CANCEL_STATUS;
			}
			if (isPaused() && !oneTimeRefresh) {
				editor.setStatus("Paused...");
			} else {
				// Cleared before the refresh, so a request made during this round causes one more
				// refresh on the next round.
				oneTimeRefresh = false;
				editor.setStatus("Checking for logs...");
				List<DebugLog> debugLogs = refreshDebugLogs(monitor);
				if (debugLogs.isEmpty()) {
					editor.setStatus(isPaused() ? "Paused..." : "Waiting for logs...");
				} else {
					logger.info("Found " + debugLogs.size() + " new debug logs");
					Dtils.runQuietly(() -> {
						editor.setNewLogs(debugLogs);
					});
				}
			}
			Dtils.sleepMs(Preferences.getDebugLogStreamingRefreshInterval());
		}
	}

	/**
	 * Uses an incremental server refresh, then keeps logs started strictly after the previous poll
	 * time. For example, with the previous poll at 10:00:00, a log at 10:00:05 from the streaming
	 * user with an unseen id is returned and its id is recorded, so later polls skip it.
	 */
	private List<DebugLog> refreshDebugLogs(IProgressMonitor monitor) {
		// capture the new refresh time before querying to lessen chances of missing logs
		ZonedDateTime lastRefreshTimeNew = ZonedDateTime.now();
		List<DebugLog> newLogs = service.getServerDebugLogs(conn, true, false, monitor).stream().filter(
				(log) -> log.getStartTime().isAfter(lastRefreshTime) && !refreshedDebugLogIds.contains(log.getId())
						&& log.getUserId().equals(streamingUser.getId()))
				.collect(Collectors.toList());
		newLogs.forEach((l) -> {
			refreshedDebugLogIds.add(l.getId());
		});
		lastRefreshTime = lastRefreshTimeNew;
		return newLogs;
	}

	/**
	 * Changes only the user filter; lastRefreshTime and the seen ids are kept, so the new user's
	 * older logs are not shown.
	 */
	public DebugLogStreamingJob setStreamingUser(UserRecord streamingUser) {
		logger.info("Resetting the debug log streaming job [" + getName() + "] for " + streamingUser.getUsername());
		this.streamingUser = streamingUser;
		return this;
	}

	// interrupts the job thread and forces a one-time refresh
	public void interrupt() {
		this.oneTimeRefresh = true;
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public DebugLogStreamingJob setPaused(boolean paused) {
		this.paused = paused;
		return this;
	}

	public DebugLogStreamingJob setLastRefreshTime(ZonedDateTime lastRefreshTime) {
		this.lastRefreshTime = lastRefreshTime;
		return this;
	}

}
