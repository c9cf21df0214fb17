/*
 * Tests the list page of a parsed debug log, and how content built from several logs adds up. The
 * first test types "#150" into the page's search box one key at a time while serving the display.
 * It then checks that the grid's input list was replaced only once and that the entry at index 149
 * is selected and scrolled into a visible row. The second test adds two parsed logs to one
 * content, reading its tree between the adds, and checks that every derived list has doubled.
 */
package com.raldefen.renrotix.internal.debuglogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogContent;
import com.raldefen.renrotix.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.renrotix.ui.HeadlessParts;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The list page of a local debug log, whose search box takes "#N" to jump to the N-th
 * shown entry.
 */
class DebugLogListWidgetTest {

	/**
	 * A header line, the execution and code unit starts, 200 identical USER_DEBUG lines, and then
	 * the matching finishes; the repeated lines give well over 150 entries, so "#150" points
	 * inside the list.
	 */
	private static final String LOG = """
			59.0 APEX_CODE,DEBUG
			12:00:00.1 (1000000)|EXECUTION_STARTED
			12:00:00.1 (1100000)|CODE_UNIT_STARTED|[EXTERNAL]|execute_anonymous_apex
			""" + "12:00:00.1 (1200000)|USER_DEBUG|[1]|DEBUG|a line\n".repeat(200) + """
			12:00:00.1 (1300000)|CODE_UNIT_FINISHED|execute_anonymous_apex
			12:00:00.1 (1400000)|EXECUTION_FINISHED
			""";

	@TempDir
	static Path workspace;

	@BeforeAll
	static void start() throws Exception {
		HeadlessParts.start(workspace);
	}

	@AfterAll
	static void stop() {
		HeadlessParts.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	void lineNumberSearchSelectsAndShowsThatEntry() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		// Sized and opened so the NatTable lays out real rows, which the later row-position check
		// depends on.
		shell.setSize(800, 400);
		shell.open();
		try {
			DebugLogContent content = new DebugLogParser().parse(new StringReader(LOG), null, new NullProgressMonitor());
			DebugLogListWidget widget = new DebugLogListWidget(shell, content);
			widget.init();
			shell.layout(true, true);
			DatatableGrid<DebugLogEntry> grid = (DatatableGrid<DebugLogEntry>) HeadlessParts.find(widget, "DatatableGrid");
			// "#150" names the 150th shown entry, which is index 149 of the zero-based input list.
			DebugLogEntry entry = grid.getInput().get(149);

			// typed key by key, 100 ms apart: the search runs once, when typing pauses
			Set<List<DebugLogEntry>> inputs = Collections.newSetFromMap(new IdentityHashMap<>());
			// An identity set counts each distinct list object the grid shows once, even when two
			// lists hold equal content; the unfiltered list is the first one.
			inputs.add(grid.getInput());
			// Each prefix is set as the box's text, followed by 100 ms of serving the display
			// while sampling the grid's input.
			for (String typed : List.of("#", "#1", "#15", "#150")) {
				HeadlessParts.find(widget, Text.class).get(0).setText(typed);
				serve(100, () -> inputs.add(grid.getInput()));
			}
			// the grid shows the entry's row once it has read the filtered rows anew
			NatTable table = (NatTable) grid.getGrid().getControl();
			// Waits until some row position maps to row index 149, that is, until the entry's row
			// is shown.
			HeadlessParts.waitFor(() -> IntStream.range(0, table.getRowCount()).anyMatch(row -> table.getRowIndexByPosition(row) == 149));
			// One more second of sampling catches any late search run; two lists, the initial one
			// and the one for "#150", mean the shorter prefixes started no runs of their own.
			serve(1000, () -> inputs.add(grid.getInput()));
			assertEquals(2, inputs.size(), "lists shown");
			assertEquals(entry, grid.getSelection());
		} finally {
			shell.dispose();
		}
	}

	/** As the streaming editor adds each new log to the content its pages show. */
	@Test
	void streamedLogsAddUpOnce() {
		DebugLogContent one = new DebugLogParser().parse(new StringReader(LOG), null, new NullProgressMonitor());
		DebugLogContent content = new DebugLogContent();
		content.add(new DebugLogParser().parse(new StringReader(LOG), null, new NullProgressMonitor()));
		// Reading the tree between the two adds makes the later assertions check that a log added
		// after the tree was built still counts once: two roots, one per log.
		content.getTree();
		content.add(new DebugLogParser().parse(new StringReader(LOG), null, new NullProgressMonitor()));

		assertEquals(2 * one.getCodeUnits().size(), content.getCodeUnits().size());
		assertEquals(2 * one.getCallStack().size(), content.getCallStack().size());
		assertEquals(2, content.getTree().size());
		// Each root has a single child, matching the one code unit in each log.
		assertEquals(List.of(1, 1), content.getTree().stream().map(root -> root.getChildren().size()).toList());
	}

	/** Serves the display for ms, calling each between its events. */
	private static void serve(long ms, Runnable each) {
		// waitFor re-runs its condition between display events until it returns true; this
		// condition runs each and returns true only after the deadline, so the display is served
		// for at least ms.
		long end = System.currentTimeMillis() + ms;
		HeadlessParts.waitFor(() -> {
			each.run();
			return System.currentTimeMillis() > end;
		});
	}
}
