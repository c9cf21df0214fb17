/*
 * Shows one connection's Apex debug logs in two grids split vertically: the upper grid lists logs
 * fetched from the server, and the lower grid lists logs saved locally with a description. A
 * refresh runs in the background through DebugLogService, keeps the full list newest first in
 * allDebugLogs, then hops to the UI thread where filter() applies the search text and the chosen
 * user, updates the toolbar status and feeds the server grid. Event-bus notifications reload
 * either grid, but only for this widget's connection id. Toolbar and popup actions route to the
 * connection, the service or ActionsManager, mostly inside background jobs that capture grid
 * selections first. In the free edition only an error text is built.
 */
package com.raldefen.renrotix.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.DatatableViewerDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.debuglogs.model.LogEventType;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Empty checkSubclass below lets SWT accept this subclass of a library widget.
 */
public class DebugLogsWidget extends ConnectionColorComposite {

	/**
	 * Random per instance and passed to each SOQL viewer opened from the toolbar menu.
	 */
	private String internalId = Utils.randomUuid();
	private Connection conn;
	private boolean initDone;
	@SuppressWarnings("unused")
	private ExecutingWidget exeWidget;
	/**
	 * Whole server list, replaced on every refresh and sorted newest first; debugLogs holds the
	 * filtered subset shown in the grid, and both start out empty until the first load finishes.
	 */
	private List<DebugLog> allDebugLogs = new ArrayList<>();
	private List<DebugLog> debugLogs;
	/**
	 * Lowercased search text, rebuilt by filter() before isLogFiltered reads it for each row.
	 */
	private String query;
	private DatatableGrid<DebugLog> datatableServer;
	private DatatableGrid<DebugLog> datatableLocal;
	private EventSubscriptions subs = new EventSubscriptions();
	private Composite serverCmp;
	private DebugLogService debugLogService = DebugLogService.instance;
	private RfeToolBar tb;
	
	@SuppressWarnings("unused")
	private UserRecord currentlyTrackingUser;
	/**
	 * Runs both the refresh and the server-side deletion with an executing widget over this
	 * composite.
	 */
	private Refresher refresher = new Refresher();


	/**
	 * Picks the user filter; for_all makes getShowingLogsForUser return null, so no row is dropped
	 * by user.
	 */
	enum ShowLogsFor {
		for_me, for_user, for_all
	}

	public DebugLogsWidget(Composite parent, Connection conn) {
		super(parent, conn);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());
		this.conn = conn;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 3;
		gridLayout.marginWidth = 3;
		setLayout(gridLayout);
		setLayoutData(Utils.newGridDataFilling());
		
		
		// Free edition stops here: no grids, toolbar or subscriptions exist, so nothing below may
		// assume them.
		if (LicenseService.INSTANCE.isFree()) {
			new ErrorText(this, "Debug Logs feature is not available in this edition");
			return;
		}
		
		SashForm sash = new RfeSash(this, SWT.VERTICAL);
		sash.setSashWidth(5);
		sash.setLayout(new GridLayout(1, false));
		sash.setLayoutData(Utils.newGridDataFilling());

		// Server pane is created first so it sits on top; both grids and the toolbar must exist
		// before refresh, because filter() writes to them. Weights 1,1 split the height evenly.
		createServerControls(sash);
		createLocalControls(sash);
		// First load is not forced but asks for a full refresh.
		refresh(false, true);
		sash.setWeights(new int[] { 1,1});
		
		// Events fire for any connection, so both handlers compare connection ids before acting.
		subs.subscribe(Events.DebugLogsLocal_Updated, e -> localDebugLogsUpdated((Connection) e.getData()));
		subs.subscribe(Events.DebugLogs_ServerLogsUpdated, e -> serverDebugLogsUpdated((Connection) e.getData()));
	}

	private void serverDebugLogsUpdated(Connection conn) {
		// Skip once the grid is disposed or when the event carries no connection.
		if(Utils.isDisposed(datatableServer) || conn == null) 
			return;
		
		// check if it is the right connection
		if (!this.conn.getId().equals(conn.getId())) 
			return;

		// Runs in a connection job rather than the Refresher; the three-argument refresh ends with
		// a syncExec back to the UI thread.
		conn.runInJob("Refreshing Debug Logs...", monitor -> refresh(false, true, monitor));
	}

	private void localDebugLogsUpdated(Connection conn) {
		if(Utils.isDisposed(datatableLocal) || conn == null) 
			return;

		// check if it is the right connection
		if (!this.conn.getId().equals(conn.getId())) 
			return;

		setDebugLogsLocalInput();
	}

	private void setDebugLogsLocalInput() {
		// Rereads the saved content on every call and replaces the whole local grid input.
		datatableLocal.setInput(DebugLogService.instance.readDebugLogsContent(conn).getDebugLogs());		
	}

	@Override
	public void dispose() {
		// Unsubscribes before the superclass disposes the children the handlers touch.
		subs.unsubscribe();
		super.dispose();
	}

	private void createServerControls(SashForm sash) {
		serverCmp = new RfeComposite(sash, SWT.NONE);
		GridLayout gl_cmp = new GridLayout(1, false);
		gl_cmp.marginHeight = 0;
		gl_cmp.marginWidth = 0;
		serverCmp.setLayout(gl_cmp);
		serverCmp.setLayoutData(Utils.newGridDataFilling());
		
		// Toolbar is added before the grid so the one-column layout places it above.
		createToolBar(serverCmp);
		
		datatableServer = createGrid(serverCmp, true);
	}

	private void createLocalControls(SashForm sash) {
		Composite cmp = new RfeComposite(sash, SWT.NONE);
		GridLayout gl_cmp = new GridLayout(1, false);
		gl_cmp.marginWidth = 0;
		gl_cmp.marginHeight = 0;
		cmp.setLayout(gl_cmp);
		cmp.setLayoutData(Utils.newGridDataFilling());
		
		Label lblLine = new Label(cmp, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label lblLocalDesc = new Label(cmp, SWT.WRAP);
		lblLocalDesc.setText("This list shows the debug logs saved locally so you can review them later.");
		lblLocalDesc.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		datatableLocal = createGrid(cmp, false);
		setDebugLogsLocalInput();
	}

	private void createToolBar(Composite cmpServer) {
		tb = new RfeToolBar(cmpServer);
		// Clicking the button and Refresh Partial both force a partial reload; only Refresh Full
		// asks for everything.
		tb.addMenu("Refresh", "icons2/buildLoadChanges.png", () -> refresh(true, false), mgr -> {
			mgr.add("Refresh Partial", () -> refresh(true, false));
			mgr.add("Refresh Full", () -> refresh(true, true));
		});
		
		tb.separator();
		
		// search
		tb.addSearch(e -> filter());

		// user
		Utils.newToolItemMenu(tb, "Show Logs For", null, null, menu -> {
			// Check states come from traceFor and traceForUser when this callback runs; the
			// named-user entry appears only after selectUser has set traceForUser, and the select
			// entry is never shown checked.
			Utils.newMenuItemCheck(menu, "For Me", traceFor == ShowLogsFor.for_me, val -> showLogsFor(ShowLogsFor.for_me));
			if(traceForUser != null) {
				Utils.newMenuItemCheck(menu, "For User (" + traceForUser.getName() + ")", traceFor == ShowLogsFor.for_user, val -> showLogsFor(ShowLogsFor.for_user));
			} 
			Utils.newMenuItemCheck(menu, "For User (select...)", false, val -> selectUser());
			Utils.newMenuItemCheck(menu, "For All Users", traceFor == ShowLogsFor.for_all, val -> showLogsFor(ShowLogsFor.for_all));
		});
		
		tb.addMenu("Enable Log Capture", null, mgr -> {
			// Hour count goes straight to enableTracing as the trace duration.
			mgr.add("For 1 Hr", () -> enableTracing(1));
			mgr.add("For 2 Hrs", () -> enableTracing(2));
			mgr.add("For 4 Hrs", () -> enableTracing(4));
			mgr.add("For 6 Hrs", () -> enableTracing(6));
			mgr.add("For 12 Hrs", () -> enableTracing(12));
			mgr.add("For 24 Hrs", () -> enableTracing(24));
			mgr.separator();
			mgr.add("Disable Log Capture", () -> disableTracing());
		});
		
		tb.separator();

		tb.button("log_levels.gif", "Log Levels", "Set log levels for streaming", () -> setLogLevels());
		
		tb.separator();
		
		tb.button(null, "Stream Logs", "Allows you to stream the log entries for selected user", () -> DebugLogService.instance.openLogStreaming(conn));

		tb.separator();
		
		tb.addMenuActions(mgr -> {
            mgr.add("Delete Selected Debug Logs", () -> deleteLogs(true));
            // Bulk deletions are handed to ActionsManager; this widget does not refresh itself
            // afterward.
            mgr.add("Delete All Debug Logs", () -> ActionsManager.instance.deleteAllDebugLogs(conn));
            mgr.add("Delete Old Debug Logs", () -> ActionsManager.instance.deleteOldDebugLogs(conn));
            mgr.separator();
			mgr.add("Show Event Types", () -> openEventTypesDialog());
			mgr.add("Show Traced Users", () -> showTracedUsers());
			mgr.add("Show Debug Levels", () -> showDebugLevels());
			mgr.separator();
			mgr.add("Open Salesforce UI - Debug Page", () -> conn.openSalesforcePath("/setup/ui/listApexTraces.apexp"));
		});

		tb.separator();
		
		tb.addStatus();
	}

	private void showDebugLevels() {
		// Results open as a SOQL result view titled with the connection name, newest changes
		// first.
		String soql = "select MasterLabel, Language, ApexCode, ApexProfiling, Callout, Database, Nba, System, Validation, Visualforce, Wave, Workflow, Id, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from DebugLevel order by LastModifiedDate desc";
		
		ExecutionUtils.executeSoql("Debug Levels - " + conn.getName(), conn, soql, new ScriptExecutionOptions(), internalId);
	}

	private void showTracedUsers() {
		String soql = "select TracedEntity.Name, DebugLevel.MasterLabel, StartDate, ExpirationDate, Id, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from TraceFlag order by LastModifiedDate desc";
			
		ExecutionUtils.executeSoql("Traced Users - " + conn.getName(), conn, soql, new ScriptExecutionOptions(), internalId);			
	}


	/**
	 * Defaults to the current user, so the first load filters to own logs. traceForUser stays set
	 * when switching away, so the menu keeps offering it.
	 */
	private ShowLogsFor traceFor = ShowLogsFor.for_me;
	private UserRecord traceForUser = null;
	
	private void showLogsFor(ShowLogsFor showLogsFor) {
		traceFor = showLogsFor;
		filter();
	}

	private void disableTracing() {
		Utils.runInJob("Disabling Tracing...", monitor -> {
			// Dtils.firstNotNull supplies the current user when all users are shown, because
			// getShowingLogsForUser then returns null.
			conn.disableTracing(Dtils.firstNotNull(getShowingLogsForUser(), conn.getCurrentUser()), monitor);
			Utils.setStatusInfo("Debug Log Tracing is disabled!");
		});
	}

	private void enableTracing(int hours) {
		
		// User is resolved on the UI thread before the job starts; the job then uses the "Default"
		// level name and the saved default log levels.
		UserRecord user = Dtils.firstNotNull(getShowingLogsForUser(), conn.getCurrentUser());
		Utils.runInJob("Enabling Tracing...", monitor -> conn.enableTracing(user, "Default", Preferences.getDefaultDebugLogLevels(), hours, monitor));
		
	}

	private void selectUser() {
		// Only the first picked user is used; an empty pick leaves the filter unchanged.
		List<UserRecord> users = conn.getUsersHandler().openUsersPickerDialog("Select User to view Debug Logs", true);
		if(users.isEmpty())
			return;
		
		traceFor = ShowLogsFor.for_user;
		traceForUser = users.get(0);
		filter();
	}

	private void openEventTypesDialog() {
		DatatableOptions<LogEventTypeInfo> options = new DatatableOptions<>();
		options.addColumn("Type", DatatableColType.text, 200, v -> v.getType());
		options.addColumn("Category", DatatableColType.text, 150, v -> v.getCategory());
		// Trimmed reflects the LogEventType flag for that type name.
		options.addColumn("Trimmed", DatatableColType.boolean_, 100, v -> isUnimportant(v));
		options.addColumn("Level Logged", DatatableColType.text, 100, v -> v.getLevelLogged());
		options.addColumn("Description", DatatableColType.text, 400, v -> v.getDescription());
		options.setTableId(this.getClass().getName() + "-logeventtypes");
		
		// Reference event types sorted by type name.
		List<LogEventTypeInfo> infos = SfdcRefData.INSTANCE.getLogEventTypes().values().stream()
			.sorted(TypeUtils.compare(v -> v.getType()))
			.collect(Collectors.toList());
		
		DatatableViewerDialog<LogEventTypeInfo> dialog = new DatatableViewerDialog<>(Utils.getMainShell(), "Log Event Types Info", "Shows the Log Event types information", options, infos);
		dialog.open();
	}
	
	private boolean isUnimportant(LogEventTypeInfo v) {
		// A type name with no matching LogEventType constant makes valueOf throw, and tryOf falls
		// back to UNKNOWN's flag.
		return Dtils.tryOf(() -> LogEventType.valueOf(v.getType()), LogEventType.UNKNOWN).isUnimportant();
	}

	private void setLogLevels() {
		DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(Utils.getMainShell(), Preferences.getDefaultDebugLogLevels());
		// Cancel saves nothing; OK stores the levels as the new default and then applies them in
		// the org for the shown user, or the current user.
		if(!Utils.isOk(dialog.open()))
			return;
		
		DebugLogLevels logLevels = dialog.getLogLevels();
		Preferences.setDefaultDebugLogLevels(logLevels);
		
		Utils.runInJob("Initializing log levels...", monitor -> conn.initRenrotixDebugLevels(Dtils.firstNotNull(getShowingLogsForUser(), conn.getCurrentUser()), "Default", logLevels, monitor));
	}


	private DatatableGrid<DebugLog> createGrid(Composite cmp, boolean server) {
		
		DatatableOptions<DebugLog> options = new DatatableOptions<>();
		// Grid filter is off because the toolbar search filters instead; selection is dropped on
		// each new input, so a refresh clears it.
		options.setShowFilter(false);
		options.setShowRowNums(true);
		// Distinct table ids for the server and local grids.
		options.setTableId(this.getClass().getCanonicalName() + (server ? "-server" : "-local"));
		options.setVirtual(false);
		options.setPreserveSelectionOnNewInput(false);
		// Any status other than "Success" tints the row light red.
		options.setBgColorProvider(v -> {
			if (! v.getStatus().equals("Success")) {
				return UIResources.getColor("#fceced");
			}
			return null;
		});
		if (server) {
			options.setMenuHandler(this::addServerPopupItems);
			options.setOpenHandler(sel -> openLogs(true, false));
		} else {
			options.setMenuHandler(this::addLocalPopupItems);
			options.setOpenHandler( sel -> openLogs(false, false));
		}
		
		// Only the local grid shows Description, as its first column.
		if (!server) {
			options.addColumn("Description", DatatableColType.text, 150, value -> value.getDescription());
		}
		options.addColumn("Start Time", DatatableColType.datetime, 225, value -> value.getStartTime());
		options.addColumn("User", DatatableColType.text, 150, value -> value.getUserName());
		options.addColumn("Operation", DatatableColType.text, 400, value -> value.getOperation());
		options.addColumn("Status", DatatableColType.text, 100, value -> value.getStatus());
		options.addColumn("Duration", DatatableColType.text, 100, value -> formatDuration(value));
		options.addColumn("Size", DatatableColType.text, 100, value -> Dtils.formatBytes(value.getLogLength()));
		options.addColumn("Request", DatatableColType.text, 125, value -> value.getRequest());
		options.addColumn("Application", DatatableColType.text, 125, value -> value.getApplication());
		options.addColumn("Location", DatatableColType.text, 125, value -> value.getLocation());
		options.addColumn("Id", DatatableColType.text, 125, value -> value.getId());
		
		DatatableGrid<DebugLog> datatable = new DatatableGrid<>(cmp, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
		return datatable;
	}

	private String formatDuration(DebugLog value) {
		// Null duration counts as zero; a value of 1500 becomes a 1.5 second Duration for the
		// formatter.
		return Utils.humanReadableFormat(
			Duration.of(
				value.getDuration() == null ? 0 : value.getDuration(), ChronoUnit.MILLIS));
	}

	private void openLogs(boolean server, boolean withOptions) {
		// Hard cap of 25: selecting 26 shows an error and opens nothing.
		int size = server ? datatableServer.getSelections().size() : datatableLocal.getSelections().size();
		if (size > 25 ) {
			Utils.showError("Cannot open logs", "You cannot open more than 25 logs at a time!");
			return;
		}
		
		if (server) {
			// Ids are read on the UI thread before the job starts, since SWT widgets cannot be
			// queried from the job thread.
			List<String> ids = datatableServer.getSelections().stream().map(DebugLog::getId).collect(Collectors.toList());
			Utils.runInJob("Opening " + ids.size() + " logs", monitor -> {
				// Every log is fetched to a file first; the options dialog needs the UI thread,
				// hence syncExec, while plain opening goes file by file.
				List<File> files = ids.stream().map(id -> debugLogService.getDebugLogContent(conn, id)).collect(Collectors.toList());
				if (withOptions) {
					Utils.syncExec(() -> ActionsManager.instance.openDebugLogsWithOptions(files));
				} else {
					files.forEach(file -> debugLogService.openDebugLog(file));
				}
			});
		} else if (withOptions) {
			// Local logs are already on disk, so no background job is used here.
			List<File> files = datatableLocal.getSelections().stream().map(log -> debugLogService.getDebugLogLocalFile(conn, log)).collect(Collectors.toList());
			ActionsManager.instance.openDebugLogsWithOptions(files);
		} else {
			datatableLocal.getSelections().forEach(log -> debugLogService.openLocalDebugLog(conn, log));
		}
	}

	private void clearCache() {
		// Acts only on server-grid selections; ids are collected before the job starts.
		List<String> ids = datatableServer.getSelections().stream().map(DebugLog::getId).collect(Collectors.toList());
		Utils.runInJob("Clearing " + ids.size() + " cache entries", monitor -> {
			ids.forEach(id -> debugLogService.clearDebugLogCache(conn, id));
		});
	}

	private void openLogsExternally(boolean server) {
		if (server) {
			List<String> ids = datatableServer.getSelections().stream().map(DebugLog::getId).collect(Collectors.toList());
			Utils.runInJob("Opening " + ids.size() + " logs", monitor -> {
				// Each log is fetched and handed to the system opener one at a time.
				ids.forEach(id -> Utils.openFileExternally(debugLogService.getDebugLogContent(conn, id)));
			});
		} else {
			datatableLocal.getSelections().forEach(log -> {
				Utils.openFileExternally(debugLogService.getDebugLogLocalFile(conn, log));
			});
		}
	}

	private void addServerPopupItems(RfeMenuManager mgr) {
		// With no selection no items are added, so the popup shows no debug-log actions.
		if(!datatableServer.isSelected())
			return;
		mgr.add(Utils.newAction("Open", () -> openLogs(true, false)));
		mgr.add(Utils.newAction("Open with Options", () -> openLogs(true, true)));
		mgr.add(Utils.newAction("Open Externally", () -> openLogsExternally(true)));
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Export", () -> exportLogs(true)));
		mgr.add(Utils.newAction("Save to Local", () -> saveToLocal()));
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Delete", () -> deleteLogs(true)));
		mgr.add(Utils.newAction("Clear Cache", () -> clearCache()));
		
	}

	private void saveToLocal() {
		if(!datatableServer.isSelected())
			return;

		String desc = Utils.openInput("Debug logs description", "Enter any description associated with specified debug logs");
		// Description is passed on even if blank or cancelled, unlike Set Description, which stops
		// on blank.
		DebugLogService.instance.addDebugLogs(conn, datatableServer.getSelections(), desc);		
	}

	private void addLocalPopupItems(RfeMenuManager mgr) {
		if(!datatableLocal.isSelected())
			return;
		
		mgr.add(Utils.newAction("Open", () -> openLogs(false, false)));
		mgr.add(Utils.newAction("Open with Options", () -> openLogs(false, true)));
		mgr.add(Utils.newAction("Open Externally", () -> openLogsExternally(false)));
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Set Description", () -> setDebugLogDescription()));
		mgr.add(new Separator());
		mgr.add(Utils.newAction("Delete", () -> deleteLogs(false)));
	}

	
	private void setDebugLogDescription() {
		if(!datatableLocal.isSelected())
			return;

		String desc = Utils.openInput("Debug Logs Description", "Please enter the selected debug logs description");
		// Blank input leaves the descriptions unchanged.
		if(Dtils.isBlank(desc))
			return;
		
		DebugLogService.instance.setDescription(conn, datatableLocal.getSelections(), desc);
	}

	/**
	 * A failure on one log is reported and doesn't stop the rest. Exported files keep the name of
	 * their cached copy.
	 */
	private void exportLogs(boolean server) {
		String path = Utils.openDirOpenDialog("Select the folder to store the debug logs", "");
		if(Dtils.isBlank(path))
			return;
		
		// Ids always come from the server grid's selection.
		List<String> selections = datatableServer.getSelections().stream().map(DebugLog::getId).collect(Collectors.toList());
		Utils.runInJob("Exporting " + selections.size() + " debug logs to " + path, monitor -> {
			// One-element array lets the lambda bump the counter; only successful copies count, so
			// 3 selected with one failure reports "Exported 2".
			int[] exportedFiles = { 0 };
			for (String id : selections) {
				try {
					File file = debugLogService.getDebugLogContent(conn, id);
					File newFile = new File(path, file.getName());
					FileUtils.copyFile(file, newFile);
					exportedFiles[0] ++;
					// Each exported copy is added to the recent-files list.
					RecentFilesService.INSTANCE.addToRecentFiles(newFile);
				} catch (Exception e) {
					Utils.handleException(e);
				}
			}
			Utils.setStatusInfo("Exported " + exportedFiles[0] + " to " + path);
		});
	}

	private void deleteLogs(boolean server) {
		
		// Both counts are taken, but the check and the message use only the one matching the
		// server flag.
		int serverCount = datatableServer.getSelections().size();
		int localCount = datatableLocal.getSelections().size();
		int count = server ? serverCount : localCount;
		
		if(count == 0) {
			// Nothing selected: toolbar shows an error and no confirmation is asked.
			tb.setStatusError("Please select one or more Debug logs and try again.");
			return;			
		}
		
		String msg = "Are you sure you want to delete " + (server ? serverCount + " Server" : localCount + " Local") + " debug logs?";
		if(!Utils.openQuestion("Delete logs", msg))
			return;
		
		if (server) {
			List<DebugLog> selections = datatableServer.getSelections();
			// Deletes on the server, then reloads within the same job with a non-forced partial
			// refresh so the grid drops the removed rows.
			refresher.runInExecutingWidget(this, "Deleting selected " + selections.size() + " logs...", monitor -> {
				debugLogService.deleteServerDebugLogs(conn, selections.stream().map(log -> log.getId()).collect(Collectors.toList()), monitor);	
				refresh(false, false, monitor);
			});
		} else {
			List<DebugLog> selections = datatableLocal.getSelections();
			// Local deletion runs synchronously and this method does not refresh the local grid.
			DebugLogService.instance.deleteLogs(conn, selections);
		}
	}

	private void filter() {
		// Null or blank search text becomes "", which later disables the text check.
		query = Dtils.firstNotBlank(tb.getSearchQuery(), "").toLowerCase();
		debugLogs = allDebugLogs.stream().filter(this::isLogFiltered).collect(Collectors.toList());
		
		// Status example: 40 of 120 passing gives "Showing 40 of 120 Debug Logs"; when all pass,
		// "Showing 120 Debug Logs".
		String status = debugLogs.size() == allDebugLogs.size() ?
				 "Showing " + Utils.formatNumber(allDebugLogs.size()) + " Debug Logs"
				 : "Showing " + Utils.formatNumber(debugLogs.size()) + " of " + Utils.formatNumber(allDebugLogs.size()) + " Debug Logs";
		
		tb.setStatus(status);

		// New input is set, then the grid is redrawn.
		datatableServer.setInput(debugLogs);
		datatableServer.refresh();
	}

	/**
	 * True keeps the row: it must contain the search text in its search key and, when a user is
	 * chosen, belong to that user id.
	 */
	private boolean isLogFiltered(DebugLog log) {
		
		if (Dtils.isNotBlank(query)) {
			if (!log.getSearchKey().contains(query))
				return false;
		}
		
		//user
		UserRecord user = getShowingLogsForUser();
		// Null user (all users) lets every row through.
		if (user != null && !log.getUserId().equals(user.getId())) {
			return false;
		}
		
		return true;
	}

	private UserRecord getShowingLogsForUser() {
		// for_me maps to the current user, for_user to the picked user, and for_all leaves null.
		UserRecord user = null;
		if(traceFor == ShowLogsFor.for_me) 
			user = conn.getCurrentUser();
		else if (traceFor == ShowLogsFor.for_user) 
			user = traceForUser;
		return user;
	}

	private void refresh(boolean force, boolean fullRefresh) {
		// Wraps the three-argument refresh in the Refresher with a progress message over this
		// widget.
		refresher.runInExecutingWidget(this, "Refreshing debug logs...", monitor -> refresh(force, fullRefresh, monitor));
	}
	
	private void refresh(boolean force, boolean fullRefresh, IProgressMonitor monitor) {
		try {
			
			// On failure the exception is reported and allDebugLogs keeps its previous list, so
			// filter() still redraws the old data.
			allDebugLogs = debugLogService.getServerDebugLogs(conn, force, fullRefresh, monitor);
			
			Comparator<? super DebugLog> comp = (o1, o2) -> TypeUtils.compare(o1.getStartTime(), o2.getStartTime());
			
			// Ascending start-time comparison reversed, so the newest log comes first.
			allDebugLogs.sort(comp.reversed());
		} catch (Exception e) {
			Utils.handleException(e);
		}
		
		// filter() touches widgets, so it must run on the UI thread after this background work.
		Utils.syncExec(this::filter);
	}

	@Override
	protected void checkSubclass() {}
}
