/*
 * Composite listing the email log files available on a connection, with search, refresh and a
 * context menu to open, export or clear cached logs. Without the license flag it shows only an
 * error text and builds no controls. Server work runs in connection jobs through executeInJob,
 * which shows an ExecutingWidget and a status until the job ends. Results come back on the UI
 * thread, where filter narrows allLogs into logs by the search query and feeds the grid. Log
 * content is fetched by id through EmailLogService, which serves it from its file cache when
 * present.
 */
package com.raldefen.renrotix.internal.reports.emaillog;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

public class EmailLogsWidget extends ConnectionColorComposite implements Initable {
	private Connection conn;
	private boolean initDone;
	private ExecutingWidget exeWidget;
	/**
	 * Full list from the last refresh, newest first; logs holds the filtered part of it that the
	 * grid shows.
	 */
	private List<EmailLogFile> allLogs = new ArrayList<>();
	private List<EmailLogFile> logs;
	private DatatableGrid<EmailLogFile> datatable;
	private EventSubscriptions subs = new EventSubscriptions();
	private Composite serverCmp;
	private EmailLogService emailLogService = EmailLogService.instance;
	private RfeToolBar toolBar;
	private String query;

	public EmailLogsWidget(Composite parent, Connection conn) {
		super(parent, conn);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());
		this.conn = conn;
		
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Email Logs feature is available in Enterprise Edition");
			// Returning here leaves serverCmp null, which makes init() do nothing for an
			// unlicensed widget.
			return;
		}

		createServerControls(this);

		// The first load may reuse logs cached on the connection; only the toolbar refresh button
		// forces a server fetch.
		refresh(false);
	}

	@Override
	public void dispose() {
		subs.unsubscribe();
		super.dispose();
	}

	private void createServerControls(Composite parent) {		
		serverCmp = parent;
		
		createToolBar(serverCmp);

		createGrid(serverCmp);		
	}
	
	private void createToolBar(Composite cmpServer) {
		toolBar = new RfeToolBar(cmpServer);

		toolBar.buttonRefresh(() -> refresh(true));
		
		toolBar.separator();
		toolBar.addSearch(val -> filter());
		toolBar.addStatus();
	}

	private void createGrid(Composite cmp) {
		DatatableOptions<EmailLogFile> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setShowRowNums(true);
		options.setTableId(getClass().getCanonicalName());
		options.setMenuHandler(this::addServerPopupItems);
		// The open handler ignores the selection passed in and opens every selected row.
		options.setOpenHandler(sel -> {
			openLogs();
		});
		options.addColumn("Id", DatatableColType.text, 150, EmailLogFile::getId);
		options.addColumn("Description", DatatableColType.text, 250, EmailLogFile::getDescription);
		options.addColumn("File Size", DatatableColType.number, 100, EmailLogFile::getFileLength);
		options.addColumn("Records", DatatableColType.number, 100, EmailLogFile::getRecordsCount);
		options.addColumn("Requested By", DatatableColType.text, 250, EmailLogFile::getRequestedBy);
		options.addColumn("Requested At", DatatableColType.datetime, 200, EmailLogFile::getRequestedAt);
		
		datatable = new DatatableGrid<>(cmp, options);
	}
	
	private void openLogs() {
		// Ids are read from the grid on the UI thread before the job starts; the job only works
		// with this list.
		List<String> ids = datatable.getSelections().stream().map(EmailLogFile::getId).collect(Collectors.toList());

		conn.runInJob("Opening " + ids.size() + " logs", monitor -> {
			ids.forEach(id -> {
				// Cancelling skips the remaining ids, but a log already being fetched still
				// finishes.
				if (monitor.isCanceled()) return;
				emailLogService.openLog(emailLogService.getLogContent(conn, id));
			});
		});
	}
	
	private void openLogsExternally() {
		List<String> ids = datatable.getSelections().stream().map(EmailLogFile::getId).collect(Collectors.toList());

		conn.runInJob("Opening " + ids.size() + " logs", monitor -> {
			if (monitor.isCanceled()) return;
			
			ids.forEach(id -> {
				Utils.openFileExternally(emailLogService.getLogContent(conn, id));
			});
		});
	}
	
	private void addServerPopupItems(RfeMenuManager mgr) {
		// With nothing selected the menu gets no items.
		if (!datatable.isSelected()) {
			return;
		}
		
		mgr.add(Utils.newAction("Open", this::openLogs));
		mgr.add(Utils.newAction("Open Externally", this::openLogsExternally));
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Export", this::exportLogs));
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Clear Cache", this::clearCache));
	}

	
	private void exportLogs() {
		String path = Utils.openDirOpenDialog("Select the folder to store the email logs", "");
		
		// A cancelled or blank folder choice exports nothing.
		if (Dtils.isBlank(path)) {
			return;
		}
		
		List<String> selections = datatable.getSelections().stream().map(EmailLogFile::getId).collect(Collectors.toList());
		conn.runInJob("Exporting " + selections.size() + " email logs to " + path, monitor -> {
			// A one-element array lets the lambda count successes; a failing id is reported and
			// skipped, so the final status counts only files actually copied.
			int[] exportedFiles = { 0 };
			for (String id : selections) {
				
				try {
				File file = emailLogService.getLogContent(conn, id);
				// The exported copy keeps the cache file name, and FileUtils.copyFile overwrites
				// any file with the same name in the target folder.
				File newFile = new File(path, file.getName());
				FileUtils.copyFile(file, newFile);
				exportedFiles[0]++;
				RecentFilesService.INSTANCE.addToRecentFiles(newFile);
				} catch (Exception e) {
					Utils.handleException(e);
				}
			}
			Utils.setStatusInfo("Exported " + exportedFiles[0] + " to " + path);
		});

	}

	private void filter() {
		// The query is null-safe and lower-cased, then matched as a substring against each log's
		// search key.
		query = Dtils.firstNotBlank(toolBar.getSearchQuery(), "").toLowerCase();

		logs = allLogs.stream().filter(this::isLogFiltered).collect(Collectors.toList());
		
		String status;
		// For example, "Showing 12 Logs" when nothing is hidden, or "Showing 3 of 12 Logs" when
		// the query narrows the list.
		if (logs.size() == allLogs.size()) {
			status = "Showing " + Utils.formatNumber(allLogs.size()) + " Logs";
		}
		else {
			status = "Showing " + Utils.formatNumber(logs.size()) + " of " + Utils.formatNumber(allLogs.size()) + " Logs";
		}
		
		toolBar.setStatus(status);
				
		datatable.setInput(logs);
		datatable.refresh();
	}

	private boolean isLogFiltered(EmailLogFile log) {
		// Returns true to keep the log; a blank query keeps every log.
		if (Dtils.isNotBlank(query) && !log.getSearchKey().contains(query)) {
			return false;
		}
		return true;
	}

	@Override
	public void init() {
		// Loads at most once, and only when the controls were built.
		if (!initDone && serverCmp != null) {
			initDone = true;
			refresh(false);	
		}
	}
	
	private void refresh(boolean userRequested) {
		executeInJob("Refreshing logs from server...", monitor -> {			
			try {
				// On failure allLogs keeps its previous list, and filter still runs, so the grid
				// shows the old rows.
				allLogs = emailLogService.getEmailLogFiles(conn, userRequested, monitor);
				Comparator<? super EmailLogFile> comp = (o1, o2) -> TypeUtils.compare(o1.getRequestedAt(), o2.getRequestedAt());
				// Sorted by request time, newest first.
				allLogs.sort(comp.reversed());
			} catch (Exception e) {
				Utils.handleException(e);
			}
			
			Utils.syncExec( () -> {
				filter();
			});
		});		
	}
	
	private void executeInJob(String status, Consumer<IProgressMonitor> run) {
		// The progress widget and the status are set on the calling thread before the job is
		// scheduled.
		createExecutingWidget(status);
		
		toolBar.setStatus(status);
		
		conn.runInJob(status, monitor -> {
			try {
				run.accept(monitor);
			} 
			catch (Exception e) {
				// Errors are reported here as well, and the progress widget is removed after both
				// success and failure.
				Utils.handleException(e);
			}
			Utils.syncExec(this::disponseExecutingWidget);
		});
	}

	private void disponseExecutingWidget() {
		Utils.dispose(exeWidget);
		Utils.syncExec(serverCmp::layout);
	}
	
	private void createExecutingWidget(String status) {
		disponseExecutingWidget();

		exeWidget = new ExecutingWidget(serverCmp, status, null);
		serverCmp.layout();
	}

	@Override
	protected void checkSubclass() {
	}

	private void clearCache() {
		List<String> ids = datatable.getSelections().stream().map(EmailLogFile::getId).collect(Collectors.toList());
		
		// No selection means no job and no status message.
		if (ids.isEmpty()) {
			return;
		}

		conn.runInJob("Clearing " + ids.size() + " cache entries", monitor -> {
			ids.forEach(id -> {
				emailLogService.clearLogCache(conn, id); 
			});
		});
		
		Utils.setStatusInfo("Email Logs files cache cleared for selected " + ids.size() + " files");
	}
	
}
