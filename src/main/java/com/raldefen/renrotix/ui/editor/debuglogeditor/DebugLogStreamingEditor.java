/*
 * Streams debug logs live from a connection and shows them in a multi-page editor. Opening the
 * editor switches on tracing for the chosen user and starts a streaming job. The job hands new log
 * records to setNewLogs. Those records are fetched and parsed one at a time on a single background
 * thread. Each parsed result is merged into one shared DebugLogContent and appended to a
 * synchronized list of records. Every page reads from that content or list, and is refreshed on
 * the UI thread after each log is added.
 */
package com.raldefen.renrotix.ui.editor.debuglogeditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.debuglogs.DebugLogCallStackWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogErrorsWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogExecutedUnitsWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogListWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogOverviewWidget;
import com.raldefen.renrotix.internal.debuglogs.DebugLogParser;
import com.raldefen.renrotix.internal.debuglogs.DebugLogService;
import com.raldefen.renrotix.internal.debuglogs.DebugLogStreamingEditorInput;
import com.raldefen.renrotix.internal.debuglogs.DebugLogStreamingJob;
import com.raldefen.renrotix.internal.debuglogs.EditorWidgetPart;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.StringEditorInput;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.StringReader;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class DebugLogStreamingEditor extends MultiPageEditorPart {

    private static final Logger logger = LoggerFactory.getLogger(DebugLogStreamingEditor.class);

    public static final String ID = "com.raldefen.renrotix.ui.editor.debuglogeditor.DebugLogStreamingEditor";

    /**
     * Set in init, before super.init runs; the connection is taken from it.
     */
    private DebugLogStreamingEditorInput input;

    /**
     * The single aggregate that every page widget reads; parse adds to it and clearLogs empties
     * it.
     */
    private DebugLogContent content = new DebugLogContent();
    private Connection conn;

    /**
     * Holds each page created through createPage, keyed by its page index; the reference is filled
     * only once the page's control is built.
     */
    private Map<Integer, AtomicReference<Composite>> widgetsMap = new HashMap<>();
    private DebugLogOverviewWidget overviewWidget;
    private DebugLogListWidget listWidget;
    private DebugLogCallStackWidget callStackWidget;

    /**
     * Chooses between the connection's current user (true) and streamForUser (false) when
     * initStreaming picks whom to trace.
     */
    private boolean streamForMe = true;
    private UserRecord streamForUser = null;

    /**
     * The user whose tracing is currently on, or null; it is kept so that the next initStreaming,
     * or dispose, can turn that tracing off.
     */
    private UserRecord streamingUser;
    private RfeToolBar tb;
    private DebugLogStreamingJob streamingJob;
    private DebugLogParser logParser = new DebugLogParser();

    /**
     * One thread means queued tasks run strictly in submission order. setNewLogs relies on this
     * for both parse order and its final status message.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1,
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("DebugLogParser-%d").build());
    private Datatable<DebugLog> debugLogsWidget;
    private DebugLogService debugLogService = DebugLogService.instance;
    /**
     * Written from the parser thread and shown by the logs table on the UI thread, hence the
     * synchronized wrapper.
     */
    private List<DebugLog> debugLogs = Collections.synchronizedList(new ArrayList<DebugLog>());
    private DebugLogErrorsWidget errorsWidget;
    private DebugLogExecutedUnitsWidget codeUnitsWidget;
    private DebugLogUserDebugWidget userDebugWidget;
    private ToolItem toggleButton;

    @Override
    public void dispose() {
        // Stops the job first. Tracing is then turned off in a separate background job, and queued
        // parse tasks are interrupted by shutdownNow.
        streamingJob.cancel();
        streamingJob.interrupt();
        conn.runInJob("Cancelling Log Streaming...", this::disableTracing);
        Dtils.runQuietly(() -> executor.shutdownNow());
        super.dispose();
    }

    private void refresh() {
        // Refreshing only interrupts the streaming job here; nothing on the pages is reloaded
        // directly.
        streamingJob.interrupt();
    }

    @Override
    protected Composite createPageContainer(Composite parent) {
        // The returned content composite sits below a toolbar row, inside a composite tied to the
        // connection.
        ConnectionColorComposite comp = new ConnectionColorComposite(parent, conn);
        comp.setLayout(new GridLayout(1, false));
        Composite toolbarComp = new Composite(comp, SWT.NONE);
        toolbarComp.setLayout(Utils.newGridLayout(1, 0, 0));
        toolbarComp.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
        createToolBar(toolbarComp);

        Composite contentComp = new Composite(comp, SWT.NONE);
        contentComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return contentComp;
    }

    private void createToolBar(Composite comp) {
        tb = new RfeToolBar(comp);
        // The "For User (name)" entry is offered only after a user has been picked once. It shows
        // as checked whenever streaming is not for the current user.
        Utils.newToolItemMenu(tb, "Stream Logs For", "debug_log_streaming.png", null, menu -> {
            Utils.newMenuItemCheck(menu, "For Me", streamForMe, val -> streamForMe());
            if (streamForUser != null) {
                Utils.newMenuItemCheck(menu, "For User (" + streamForUser.getName() + ")", !streamForMe,
                        val -> streamForUser());
            }
            Utils.newMenuItemCheck(menu, "For User (Select...)", false, val -> selectUser());
        });
        tb.separator();
        tb.buttonRefresh(() -> refresh());
        toggleButton = tb.button("suspend_co.gif", "Pause", "Pause or Resume the streaming", () -> toggleStreaming());
        tb.button("progress_rem.gif", "Clear", "Clears the currently shown logs details", () -> clearLogs());
        tb.separator();
        tb.button("log_levels.gif", "Log Levels", "Set log levels for streaming", () -> setLogLevels());
        tb.separator();
        // This status stays until initStreaming's job or setNewLogs replaces it through setStatus.
        tb.addStatus("Initializing...");
    }

    private void toggleStreaming() {
        if (streamingJob.isPaused()) {
            // On resume, the job is given the current time as its last refresh time before it is
            // unpaused.
            streamingJob.setLastRefreshTime(ZonedDateTime.now());
            streamingJob.setPaused(false);
            toggleButton.setImage(UIResources.getImage("suspend_co.gif"));
            toggleButton.setText("Pause");
            tb.setStatus("Waiting for logs...");
        } else {
            streamingJob.setPaused(true);
            toggleButton.setImage(UIResources.getImage("start_task.gif"));
            toggleButton.setText("Resume");
            tb.setStatus("Paused...");
        }
    }

    private void setLogLevels() {
        DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(Utils.getMainShell(),
                Preferences.getStreamingDebugLogLevels());
        // Cancelling the dialog leaves the stored levels unchanged. New levels apply only the next
        // time initStreaming enables tracing.
        if (!Utils.isOk(dialog.open())) {
            return;
        }
        Preferences.setStreamingDebugLogLevels(dialog.getLogLevels());
    }

    private void streamForUser() {
        streamForMe = false;
        initStreaming();
    }

    private void streamForMe() {
        streamForMe = true;
        initStreaming();
    }

    private void clearLogs() {
        // Both the aggregate content and the table's list are emptied, then every existing page is
        // redrawn.
        content.clear();
        debugLogs.clear();
        refreshInput(null, null);
    }

    private void selectUser() {
        List<UserRecord> users = conn.getUsersHandler().openUsersPickerDialog("Select User to stream Debug Logs", true);
        // An empty pick keeps the current mode and user. With a pick, only the first selected user
        // is used.
        if (users.isEmpty()) {
            return;
        }
        streamForMe = false;
        streamForUser = users.get(0);
        initStreaming();
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Any other input type fails fast, before super.init or any connection access.
        if (!(input instanceof DebugLogStreamingEditorInput)) {
            throw new RuntimeException("Invalid input for editor " + input.getClass().getCanonicalName());
        }
        this.input = (DebugLogStreamingEditorInput) input;
        this.conn = this.input.getConn();
        super.init(site, input);
        setPartName("Debug Log Streaming - " + this.conn.getName());
        setTitleImage(UIResources.getImage("icons2/startDebugger.png;icons2/startDebugger_dark.png"));

        // Tracing is requested in a connection job; the streaming job is created and scheduled
        // right after.
        initStreaming();
        initRefreshJob();
    }

    private void initRefreshJob() {
        streamingJob = new DebugLogStreamingJob(conn, conn.getCurrentUser(), this);
        streamingJob.schedule();
    }

    private void initStreaming() {
        conn.runInJob("Initializing Log Streaming...", monitor -> {
            disableTracing(monitor);
            // Tracing for the previously streamed user is turned off first. At most one user is
            // traced at a time by this editor.
            UserRecord user = streamForMe ? conn.getCurrentUser() : streamForUser;
            setStatus("Enabling Log Streaming for " + user.getUsername());
            conn.enableTracing(user, "Stream", Preferences.getStreamingDebugLogLevels(), 6, monitor);
            // Recorded only after enableTracing returns; if that call throws, streamingUser stays
            // null.
            streamingUser = user;
            streamingJob.setStreamingUser(user);
            setStatus("Waiting for logs...");
        });
    }

    private void disableTracing(IProgressMonitor monitor) {
        if (streamingUser != null) {
            conn.disableTracing(streamingUser, monitor);
            streamingUser = null;
        }
    }

    @Override
    protected void createPages() {
        ((CTabFolder) getContainer()).setTabPosition(SWT.TOP);
        ((CTabFolder) getContainer()).setBorderVisible(true);

        // In the free edition only an error page is built and every widget field stays null. This
        // is why refreshInput checks each one.
        if (LicenseService.INSTANCE.isFree()) {
            createPage("Overview", null, parent -> {
                return new ErrorText(parent, "Debug Log viewer is not supported in Free edition");
            });
            return;
        }

        // Highlight the tabs when the maximum number of logs was reached
        if (content.isMaxLogReached()) {
            ((CTabFolder) getContainer()).setBackground(UIResources.getColor("#fffde1"));
        }
        createPage("Logs", "application_view_detail.png", parent -> debugLogsWidget = createDebugLogsWidget(parent));

        createPage("Overview", "local_history_mode.gif",
                comp -> overviewWidget = new DebugLogOverviewWidget(comp, content));

        createEditorPage("Errors", "errors.gif", errorsWidget = new DebugLogErrorsWidget(content),
                new StringEditorInput(content.getErrorLog()));
        createEditorPage("User Debug", "cu_obj.gif", userDebugWidget = new DebugLogUserDebugWidget(content),
                new StringEditorInput(content.getUserDebugLog(null)));

        createPage("List", "application_view_detail.png",
                parent -> listWidget = new DebugLogListWidget(parent, content));

        createPage("Call Stack", "ch_callees.gif",
                parent -> callStackWidget = new DebugLogCallStackWidget(parent, content));

        createPage("Executed Units", "thread_obj.gif",
                parent -> codeUnitsWidget = new DebugLogExecutedUnitsWidget(parent, content));

        // With the page order above, index 3 is the "User Debug" page.
        setActivePage(3);
    }

    private Datatable<DebugLog> createDebugLogsWidget(Composite parent) {
        DatatableOptions<DebugLog> options = new DatatableOptions<>();
        options.setShowFilter(true);
        options.setShowRowNums(true);
        options.setTableId(getClass().getCanonicalName());
        options.setVirtual(true);
        // Any log whose status is not exactly "Success" gets a tinted row.
        options.setBgColorProvider(v -> {
            if (!v.getStatus().equals("Success")) {
                return UIResources.getColor("#fceced");
            }
            return null;
        });
        options.setOpenHandler(sel -> openLogs(true));
        options.addColumn("Start Time", DatatableColType.datetime, 225, v -> v.getStartTime());
        options.addColumn("User", DatatableColType.text, 150, v -> v.getUserName());
        options.addColumn("Operation", DatatableColType.text, 400, v -> v.getOperation());
        options.addColumn("Status", DatatableColType.text, 100, v -> v.getStatus());
        options.addColumn("Duration (ms)", DatatableColType.number, 100, v -> v.getDuration());
        options.addColumn("Size (bytes)", DatatableColType.int_, 100, v -> v.getLogLength());
        options.addColumn("Request", DatatableColType.text, 125, v -> v.getRequest());
        options.addColumn("Application", DatatableColType.text, 125, v -> v.getApplication());
        options.addColumn("Location", DatatableColType.text, 125, v -> v.getLocation());

        Datatable<DebugLog> datatable = new Datatable<>(parent, options);
        datatable.setLayoutData(Utils.newGridDataFilling());
        // The table shows the live synchronized list, so a refresh picks up records appended by
        // parse.
        datatable.setInput(debugLogs);
        return datatable;
    }

    private void openLogs(boolean server) {
        int size = debugLogsWidget.getSelections().size();
        // More than 5 selected rows are rejected outright, and nothing is opened.
        if (size > 5) {
            Utils.showError("Cannot open logs", "You cannot open more than 5 logs at a time!");
            return;
        }

        // The ids are gathered on the calling thread. The job then fetches and opens each log in
        // turn.
        List<String> ids = debugLogsWidget.getSelections().stream().map(DebugLog::getId).collect(Collectors.toList());
        conn.runInJob("Opening " + ids.size() + " logs", monitor -> ids
                .forEach(id -> debugLogService.openDebugLog(debugLogService.getDebugLogContent(conn, id))));
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    private void createPage(String label, String image, Function<Composite, Composite> widgetCreator) {
        try {
            // The widget is built lazily when the page's control is created; the reference stays
            // empty until then.
            AtomicReference<Composite> widget = new AtomicReference<>();
            EditorWidgetPart part = new EditorWidgetPart(parent -> {
                Composite control = widgetCreator.apply(parent);
                widget.set(control);
            });
            int index = addPage(part, getEditorInput());
            setPageText(index, label);
            setPageImage(index, UIResources.getImage(image));
            widgetsMap.put(index, widget);
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    private void createEditorPage(String label, String image, ExtensionBasedTextEditor editor, IEditorInput input) {
        try {
            int index = addPage(editor, input);
            setPageText(index, label);
            setPageImage(index, UIResources.getImage(image));
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    /**
     * Records are sorted by start time before queuing. For example, logs starting at 10:02 and
     * 10:01 are parsed as 10:01 then 10:02.
     */
    public void setNewLogs(List<DebugLog> debugLogs) {
        setStatus("Found " + debugLogs.size() + " new logs. Loading content...");
        List<DebugLog> sortedLogs = debugLogs.stream().sorted(TypeUtils.compare(l -> l.getStartTime()))
                .collect(Collectors.toList());
        for (DebugLog debugLog : sortedLogs) {
            executor.submit(() -> {
                try {
                    parse(debugLog);
                } catch (Exception e) {
                    logger.error("Could not load debug log " + debugLog.getId(), e);
                }
            });
        }
        // Queued after all parse tasks on the single thread, so this status appears only once
        // every log in this batch is done.
        executor.submit(() -> {
            setStatus("Waiting for logs...");
        });
    }

    private void parse(DebugLog debugLog) {
        // The content is fetched synchronously on the parser thread.
        String debugLogContent = conn.getDebugLogContent(debugLog.getId());
        DebugLogContent logState = logParser.parse(new StringReader(debugLogContent), null, new NullProgressMonitor());
        content.add(logState);
        debugLogs.add(debugLog);
        // syncExec blocks the parser thread until all pages have refreshed. The next log starts
        // only after the UI has shown this one.
        Utils.syncExec(() -> refreshInput(debugLog, logState));
    }

    private void refreshInput(DebugLog debugLog, DebugLogContent logState) {
        // Each widget is refreshed only if its page exists, so this is a no-op before createPages
        // and in the free edition.
        if (listWidget != null) listWidget.refresh();
        if (debugLogsWidget != null) debugLogsWidget.refresh();
        if (overviewWidget != null) overviewWidget.refresh();
        if (errorsWidget != null) errorsWidget.refresh();
        if (callStackWidget != null) callStackWidget.refresh();
        if (codeUnitsWidget != null) codeUnitsWidget.refresh();
        if (userDebugWidget != null) userDebugWidget.refresh();
    }

    public void setStatus(String msg) {
        // tb is null until createPageContainer runs, so earlier messages are dropped. Updates are
        // marshalled to the UI thread because jobs call this.
        if (tb != null) {
            Utils.syncExec(() -> tb.setStatus(msg));
        }
    }

}
