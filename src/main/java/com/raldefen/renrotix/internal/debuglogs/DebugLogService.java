/*
 * Manages Apex debug logs for each connection, keeping a list of the server's logs in the
 * connection cache and a JSON index of locally kept logs in the connection directory.
 * getServerDebugLogs fills the cached list from an ApexLog SOQL query, which can be incremental by
 * start time or full. Log bodies are downloaded once into the connection cache directory, and kept
 * logs are copied from there into a files folder. Server deletes go out in batches of 200 and then
 * the cached list is rebuilt. The last execute-anonymous log is held in two fields so that two
 * subscribed events can later open or save it.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionCache;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogsContent;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.renrotix.ui.editor.debuglogeditor.OpenDebugLogsOptions;
import com.google.common.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogService {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.renrotix.internal.metadata.debuglog.DebugLogService");

	/**
	 * Shared instance used by DebugLogStreamingJob; constructing another instance would subscribe
	 * a second pair of event handlers.
	 */
	public static DebugLogService instance = new DebugLogService();

	private WorkspaceManager workspace = WorkspaceManager.INSTANCE;
	private DebugLogParser parser = new DebugLogParser();
	private EventSubscriptions subs = new EventSubscriptions();
	/**
	 * Set only by saveAnonymousDebugLogContent; both stay null until that runs, which is why the
	 * two event handlers check them first.
	 */
	private Connection lastExecuteApexConn;
	private DebugLog lastExecuteApexDebugLog;

	public DebugLogService() {
		subs.subscribe(Events.DebugLog_OpenExecuteApexLog, e -> openLastExecuteApexLog());
		subs.subscribe(Events.DebugLog_SaveExecuteApexLog, e -> saveLastExecuteApexLog());
	}

	/**
	 * Adds the remembered execute-anonymous log to the local index, which also copies its content
	 * in a background job; on a free license nothing happens.
	 */
	private void saveLastExecuteApexLog() {
		if (lastExecuteApexConn == null || lastExecuteApexDebugLog == null) {
			// may not happen but just in case
			return;
		}
		if (!LicenseService.INSTANCE.isFree()) {
			addDebugLogs(lastExecuteApexConn, Dtils.listOf(lastExecuteApexDebugLog), null);
			return;
		}
	}

	/**
	 * On a free license this opens the file as a plain file; otherwise it goes through
	 * openDebugLog, which applies its own license-limit check.
	 */
	private void openLastExecuteApexLog() {
		if (lastExecuteApexConn == null || lastExecuteApexDebugLog == null) {
			return;
		}
		if (LicenseService.INSTANCE.isFree()) {
			Utils.openFileInternally(lastExecuteApexDebugLog.getFile().getAbsolutePath());
		} else {
			openDebugLog(lastExecuteApexDebugLog.getFile());
		}
	}

	/**
	 * Reads the per-connection JSON index of kept logs from debug-logs/debug-logs.json under the
	 * connection directory.
	 */
	public DebugLogsContent readDebugLogsContent(Connection conn) {
		return workspace.readObjectIgnoreErrors(getDebugLogsContentFile(conn), DebugLogsContent.class);
	}

	/**
	 * Every change to the index goes through here, so DebugLogsLocal_Updated is published after
	 * each add, delete or description change.
	 */
	public void saveDebugLogsContent(Connection conn, DebugLogsContent content) {
		workspace.saveObject(getDebugLogsContentFile(conn), content);
		EventService.instance.publish(Events.DebugLogsLocal_Updated, conn);
	}

	private File getDebugLogsContentFile(Connection conn) {
		return new File(workspace.getConnectionDir(conn), ("/debug-logs/debug-logs.json"));
	}

	/**
	 * The index is saved first so the logs are listed at once. Their bodies are fetched afterwards
	 * in a background job, reused from the cache directory when already downloaded, then copied to
	 * the kept files directory.
	 */
	public void addDebugLogs(Connection conn, List<DebugLog> selections, String desc) {
		DebugLogsContent content = readDebugLogsContent(conn);
		content = content.add(selections, desc);
		saveDebugLogsContent(conn, content);
		Utils.runInJob("Retrieve debug log content...", monitor -> {
			for (DebugLog debugLog : selections) {
				File file = getDebugLogContent(conn, debugLog.getId());
				Dtils.runQuietly(() -> FileUtils.copyFile(file, getDebugLogLocalFile(conn, debugLog)));
			}
		});

	}

	/**
	 * Kept copies live under the connection directory and cache copies under the connection cache
	 * directory; for id X both are named apex-X.log.
	 */
	public File getDebugLogLocalFile(Connection conn, DebugLog log) {
		return new File(workspace.getConnectionDir(conn), ("/debug-logs/files/apex-" + log.getId() + ".log"));
	}

	public File getDebugLogCacheFile(Connection conn, DebugLog log) {
		return new File(workspace.getConnectionCacheDir(conn), ("/debug-logs/apex-" + log.getId() + ".log"));
	}

	/**
	 * Removes each log from the index and deletes its kept file, then saves once, so one update
	 * event is published for the whole selection.
	 */
	public void deleteLogs(Connection conn, List<DebugLog> selections) {
		DebugLogsContent content = readDebugLogsContent(conn);
		selections.forEach(log -> {
			content.remove(log);
			Dtils.deleteFileQuietly(getDebugLogLocalFile(conn, log));
		});
		saveDebugLogsContent(conn, content);
	}

	public void setDescription(Connection conn, List<DebugLog> selections, String desc) {
		DebugLogsContent content = readDebugLogsContent(conn);
		selections.forEach(log -> content.setDescription(log, desc));
		saveDebugLogsContent(conn, content);
	}

	public void openDebugLog(File file) {
		openDebugLog(file, new OpenDebugLogsOptions());
	}

	public void openDebugLog(File file, OpenDebugLogsOptions options) {
		openDebugLog(new DebugLogEditorInput(file, options));
	}

	public void openDebugLog(DebugLogEditorInput input) {
		if (LicenseLimits.instance.isDebugLogsEnabled()) {
			Utils.openEditor("com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogEditorMultiPage", input);
		} else {
			input.getFiles().forEach(f -> {
				Utils.openFileInternally(f.getAbsolutePath());
			});
		}
	}

	public void openLocalDebugLog(Connection conn, DebugLog log) {
		openDebugLog(getDebugLogLocalFile(conn, log));
	}

	/**
	 * Remembers the connection and log for the later open and save events, writes the text to the
	 * cache file and returns the file stored on the log.
	 */
	public File saveAnonymousDebugLogContent(Connection conn, DebugLog log, String logText) {
		lastExecuteApexConn = conn;
		lastExecuteApexDebugLog = log;
		return log.setFile(Dtils.writeFile(getDebugLogCacheFile(conn, log), logText)).getFile();
	}

	/**
	 * Checks only the cache directory, not the kept copy under the connection directory.
	 */
	public boolean isDebugLogContentExists(Connection conn, DebugLog log) {
		return getDebugLogCacheFile(conn, log).exists();
	}

	/**
	 * Deletes ApexLog records by id, 200 per call; once the monitor is cancelled the remaining
	 * batches are skipped. The cached list is then trimmed without querying the server again, so
	 * for ids [a, b] and a cached list [a, c], [c] is stored.
	 */
	public void deleteServerDebugLogs(Connection conn, List<String> ids, IProgressMonitor monitor) {
		// delete in batches of 200
		monitor.beginTask("", ids.size());
		Lists.partition(ids, 200).forEach(batch -> {
			if (monitor.isCanceled()) {
				return;
			}
			conn.deleteRecords(
					new SfdcRecordSet(conn.getSobject("ApexLog", monitor), batch.stream()
							.map((id) -> new SfdcRecord().setId(id)).collect(Collectors.toList())),
					monitor);
			monitor.worked(batch.size());
		});
		List<DebugLog> filteredLogs = getDebugLogs(conn).stream().filter(log -> !ids.contains(log.getId()))
				.collect(Collectors.toList());
		setDebugLogs(conn, filteredLogs);
	}

	/**
	 * Returns the cached list unless forceRefresh is set. An incremental refresh queries only logs
	 * starting at or after the last refresh time and appends those whose ids are not yet known. A
	 * full refresh, or a first call with no cached list, collects everything into a new list. The
	 * list is stored back in the connection cache and returned, so callers share the same list.
	 */
	public List<DebugLog> getServerDebugLogs(Connection conn, boolean forceRefresh, boolean fullRefresh,
			IProgressMonitor monitor) {
		ConnectionCache cache = conn.getCache();
		List<DebugLog> cachedLogs = (List<DebugLog>) cache.get("debugLogs");
		if (cachedLogs != null && !forceRefresh) {
			return cachedLogs;
		}
		String soql = "select Application, DurationMilliseconds, Id, Location, LogLength, LogUser.Name, LogUserId, Operation, Request, StartTime, Status from ApexLog";
		if (getLastRefreshTime(conn) != null && !fullRefresh) {
			soql += (" where starttime >= " + TypeUtils.toString(getLastRefreshTime(conn)));
		}
		// The time is recorded before the query runs, so logs starting during the query are picked
		// up next time. Such logs can come back in two queries; they are filtered by id below.
		setLastRefreshTime(conn, ZonedDateTime.now());
		List<DebugLog> debugLogs = getDebugLogs(conn);
		if (debugLogs == null || fullRefresh) {
			debugLogs = new ArrayList<>();
		}
		List<DebugLog> newList = conn.executeSoqlAllRows(new SoqlQueryState(conn, soql), monitor).getRecords().stream()
				.map(this::createDebugLog).collect(Collectors.toList());
		// For example, if the list holds logs a and b and the query returns b and c, only c is
		// appended, giving a, b, c.
		Set<String> knownIds = debugLogs.stream().map(DebugLog::getId).collect(Collectors.toSet());
		newList.removeIf(log -> knownIds.contains(log.getId()));
		debugLogs.addAll(newList);
		setDebugLogs(conn, debugLogs);
		return debugLogs;
	}

	/**
	 * Downloads a log body once and serves later calls from the cache file; clearDebugLogCache
	 * removes that file so the next call downloads again.
	 */
	public File getDebugLogContent(Connection conn, String id) {
		File file = new File(getSfLogFileName(conn, id));
		if (file.exists()) {
			return file;
		} else {
			String debugLogContent = conn.getDebugLogContent(id);
			Dtils.writeFile(file, debugLogContent);
			System.out.println("Returning debug file " + file);
			return file;
		}
	}

	/**
	 * Uses the same cache layout as getDebugLogCacheFile, so a downloaded body and an
	 * execute-anonymous body for the same id share one file.
	 */
	private String getSfLogFileName(Connection conn, String id) {
		return WorkspaceManager.INSTANCE.getConnectionCacheDir(conn) + "/debug-logs/apex-" + id + ".log";
	}

	/**
	 * Maps one ApexLog row from the query in getServerDebugLogs; LogLength is read as an integer
	 * and widened to long, and the user name comes from the LogUser parent field.
	 */
	private DebugLog createDebugLog(SfdcRecord rec) {
		DebugLog log = new DebugLog();
		log.setApplication(rec.getString("Application"));
		log.setDuration(rec.getInteger("DurationMilliseconds"));
		log.setId(rec.getString("Id"));
		log.setLocation(rec.getString("Location"));
		log.setLogLength(rec.getInteger("LogLength").longValue());
		log.setOperation(rec.getString("Operation"));
		log.setRequest(rec.getString("Request"));
		log.setStartTime(rec.getDatetime("StartTime"));
		log.setStatus(rec.getString("Status"));
		log.setUserId(rec.getString("LogUserId"));
		log.setUserName(rec.getParentValueString("LogUser.Name"));
		return log;
	}

	public void clearDebugLogCache(Connection conn, String id) {
		File file = new File(getSfLogFileName(conn, id));
		if (file.exists()) {
			logger.warn("Clearing debug log cache file " + file.getAbsolutePath());
			Utils.deleteFile(file);
		}
	}

	public void openLogStreaming(Connection conn) {
		DebugLogStreamingEditorInput input = new DebugLogStreamingEditorInput(conn);
		Utils.openEditor("com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogStreamingEditor", input);
	}

	/**
	 * The log list and the last refresh time live in the connection cache, not in this service, so
	 * they are kept per connection and shared by every caller of getServerDebugLogs.
	 */
	private List<DebugLog> getDebugLogs(Connection conn) {
		return (List<DebugLog>) conn.getCache().get("debugLogs");
	}

	private void setDebugLogs(Connection conn, List<DebugLog> value) {
		conn.getCache().set("debugLogs", value);
	}

	private ZonedDateTime getLastRefreshTime(Connection conn) {
		return (ZonedDateTime) conn.getCache().get("debugLogsLastRefreshTime");
	}

	private void setLastRefreshTime(Connection conn, ZonedDateTime value) {
		conn.getCache().set("debugLogsLastRefreshTime", value);
	}

	/**
	 * Runs a full refresh first so that every server log is deleted, not only those already
	 * cached.
	 */
	public void deleteAllDebugLogs(Connection conn, IProgressMonitor monitor) {
		List<DebugLog> logs = getServerDebugLogs(conn, true, true, monitor);
		deleteLogs(conn, logs, monitor);
	}

	/**
	 * After the batches, the refresh time is cleared and a full refresh rebuilds the cached list
	 * from the server. The ServerLogsUpdated event then lets views reload it.
	 */
	private void deleteLogs(Connection conn, List<DebugLog> logs, IProgressMonitor monitor) {
		logger.info("[" + conn.getName() + "] Deleting " + logs.size() + " debug logs...");
		// delete in batches of 200
		monitor.beginTask("", logs.size());
		Lists.partition(logs, 200).forEach(batch -> {
			if (monitor.isCanceled()) {
				return;
			}
			int size = batch.size();
			conn.deleteRecords(
					new SfdcRecordSet(conn.getSobject("ApexLog", monitor), batch.stream()
							.map((log) -> new SfdcRecord().setId(log.getId())).collect(Collectors.toList())),
					monitor);
			monitor.worked(size);
		});

		// refresh server logs and publish the event
		setLastRefreshTime(conn, null);
		getServerDebugLogs(conn, true, true, monitor);
		EventService.instance.publish(Events.DebugLogs_ServerLogsUpdated, conn);
	}

	/**
	 * Keeps logs whose Utils.diffInDays age is greater than days: with days 7, a log 8 days old is
	 * deleted and one 7 days old is kept. A full refresh comes first so the age check covers every
	 * server log.
	 */
	public void deleteOldDebugLogs(Connection conn, int days, IProgressMonitor monitor) {
		List<DebugLog> logs = getServerDebugLogs(conn, true, true, monitor).stream().filter(log -> {
			return Utils.diffInDays(log.getStartTime()) > days;
		}).collect(Collectors.toList());
		deleteLogs(conn, logs, monitor);

	}

}
