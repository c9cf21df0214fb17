package com.raldefen.renrotix.internal.debuglogs;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.offUi;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLog;
import com.raldefen.renrotix.ui.HeadlessParts;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.io.StringReader;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Debug Logs tool's widget on the org stand-in, with log capture switched as its
 * "Enable/Disable Log Capture" actions switch it.
 */
class DebugLogsIT {

	private static Connection conn;
	private static UserRecord me;
	private Shell shell;
	private final List<String> dialogs = new ArrayList<>();

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Debug Logs Org");
		me = conn.getCurrentUser();
	}

	@BeforeEach
	void openShell() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		closeDialogs();
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
		assertEquals(List.of(), dialogs);
	}

	/** A log captured for the user shows in the widget's list after Refresh, opens and is deleted. */
	@Test
	@SuppressWarnings("unchecked")
	void capturedLogIsListedReadAndDeleted() throws Exception {
		DebugLogsWidget widget = (DebugLogsWidget) new DebugLogsInput(conn).createWidget(shell);
		DatatableGrid<DebugLog> grid = (DatatableGrid<DebugLog>) HeadlessParts.find(widget, "DatatableGrid");
		var m = new NullProgressMonitor();
		idle(widget);
		List<DebugLog> listed = new ArrayList<>(grid.getInput());
		offUi(() -> conn.enableTracing(me, "Default", Preferences.getDefaultDebugLogLevels(), 1, m));
		offUi(() -> conn.executeApex("System.debug('captured by DebugLogsIT');", null, false));
		refresh(widget);
		List<DebugLog> added = new ArrayList<>(grid.getInput());
		added.removeAll(listed);
		assertEquals(1, added.size(), added.toString());
		String id = added.get(0).getId();
		assertEquals(me.getId(), added.get(0).getUserId());
		String body = Files.readString(offUi(() -> DebugLogService.instance.getDebugLogContent(conn, id)).toPath());
		assertTrue(body.contains("Execute Anonymous: System.debug('captured by DebugLogsIT');"), body);
		offUi(() -> DebugLogService.instance.deleteServerDebugLogs(conn, List.of(id), m));
		assertEquals(List.of(), query("select Id from ApexLog where Id = '" + id + "'"));
	}

	/** Enabling again replaces the user's trace flag; disabling removes it, and nothing more is kept. */
	@Test
	void disabledCaptureKeepsNoMoreLogs() throws Exception {
		var m = new NullProgressMonitor();
		String level = offUi(() -> conn.enableTracing(me, "Default", Preferences.getDefaultDebugLogLevels(), 1, m));
		assertEquals(level, offUi(() -> conn.enableTracing(me, "Default", Preferences.getDefaultDebugLogLevels(), 2, m)));
		String flags = "select DebugLevelId from TraceFlag where TracedEntityId = '" + me.getId() + "'";
		assertEquals(List.of(level), query(flags).stream().map(flag -> flag.getString("DebugLevelId")).toList());
		offUi(() -> conn.disableTracing(me, m));
		assertEquals(List.of(), query(flags));
		int logs = query("select Id from ApexLog").size();
		offUi(() -> conn.executeApex("System.debug('not captured');", null, false));
		assertEquals(logs, query("select Id from ApexLog").size());
	}

	/**
	 * The poll of the streaming job (an incremental refresh after the one before it, tracing
	 * enabled as streaming enables it) brings the user's new log, and its body parses as the
	 * streaming editor parses it. The editor itself needs the workbench to build its pages.
	 */
	@Test
	void streamingPollBringsTheNewLogWithItsUserDebug() throws Exception {
		var m = new NullProgressMonitor();
		offUi(() -> conn.enableTracing(me, "Stream", Preferences.getStreamingDebugLogLevels(), 6, m));
		offUi(() -> DebugLogService.instance.getServerDebugLogs(conn, true, false, m));
		ZonedDateTime since = ZonedDateTime.now();
		offUi(() -> conn.executeApex("System.debug('streamed');", null, false));
		List<DebugLog> logs = offUi(() -> DebugLogService.instance.getServerDebugLogs(conn, true, false, m)).stream()
				.filter(log -> log.getStartTime().isAfter(since) && log.getUserId().equals(me.getId())).toList();
		assertEquals(1, logs.size(), logs.toString());
		String body = offUi(() -> conn.getDebugLogContent(logs.get(0).getId()));
		String userDebug = new DebugLogParser().parse(new StringReader(body), null, m).getUserDebugLog(null);
		assertTrue(userDebug.contains("anonymous Apex received (25 characters, 1 lines)"), userDebug);
	}

	private static List<SfdcRecord> query(String soql) {
		return offUi(() -> conn.executeSoqlAllRows(soql, new NullProgressMonitor()).getRecords());
	}

	/** A plain click on the widget's "Refresh" tool item, then the wait for its job. */
	private static void refresh(DebugLogsWidget widget) {
		ToolItem item = List.of(((ToolBar) HeadlessParts.find(widget, "RfeToolBar")).getItems()).stream()
				.filter(i -> i.getText().equals("Refresh")).findFirst().orElseThrow();
		item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		idle(widget);
	}

	/** Waits while the widget shows its executing notice (a running refresh). */
	private static void idle(DebugLogsWidget widget) {
		waitFor(() -> HeadlessParts.find(widget, "ExecutingWidget") == null);
	}

	/** Records and closes any other shell (error dialogs), so a failure shows instead of blocking. */
	private void closeDialogs() {
		shell.getDisplay().timerExec(300, () -> {
			if (shell.isDisposed()) {
				return;
			}
			for (Shell other : shell.getDisplay().getShells()) {
				if (other != shell && !other.isDisposed() && other.isVisible()) {
					dialogs.add(other.getText());
					other.dispose();
				}
			}
			closeDialogs();
		});
	}
}
