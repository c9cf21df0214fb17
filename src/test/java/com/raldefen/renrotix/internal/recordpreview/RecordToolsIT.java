/*
 * Integration tests for the record tools against a connection from OrgStandIn.connect. Each test
 * inserts Accounts whose names start with a tag unique to the run, builds a widget in a new shell,
 * and polls with waitFor until the widget's background load shows up. Calls to the connection go
 * through offUi. A timer started in setUp keeps closing JFace dialogs and logging their text.
 * After each test the shell is kept for one second, then disposed.
 */
package com.raldefen.renrotix.internal.recordpreview;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.*;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.clonehierarchy.CloneHierarchyTreeWidget;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.dmljobs.DmlJobsService;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.globalsearch.GlobalSearchInput;
import com.raldefen.renrotix.internal.parentchildbrowser.ParentChildBrowserWidgetInput;
import com.raldefen.renrotix.internal.recentrecords.model.RecentRecord;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewNode;
import com.raldefen.renrotix.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.renrotix.internal.recordsviewer.RecordIdsViewerWidget;
import com.raldefen.renrotix.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.ui.HeadlessParts;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the org stand-in: records viewed by a list of Ids, SOQL run from the clipboard,
 * record previews, recently viewed records, data search and the parent/child browser.
 */
class RecordToolsIT {

	/**
	 * Unique per run, so queries by name match only the records inserted in this run, not ones
	 * left from earlier runs in the same org.
	 */
	private static final String TAG = "RT" + System.nanoTime();
	private static Connection conn;
	private static Display display;
	private final Shell shell = new Shell(display);

	@BeforeAll
	static void setUp() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Record Tools Org");
		// the workbench's preference store, which the browser's filtered tree reads
		HeadlessParts.workbenchPreferences();
		closeDialogs();
	}

	// the program's error dialogs would block the UI thread: closed as they open, their text logged
	private static void closeDialogs() {
		for (Shell s : display.getShells()) {
			// Only shells whose data is a JFace Window are closed, since a JFace Window stores
			// itself as its shell's data.
			if (s.getData() instanceof Window dialog) {
				System.out.println("DIALOG: " + find(s, Text.class).stream().map(Text::getText).toList()
						+ find(s, StyledText.class).stream().map(StyledText::getText).toList());
				dialog.close();
			}
		}
		// Re-arms itself every 100 ms for the rest of the run. It fires only while the UI thread
		// is dispatching events.
		display.timerExec(100, RecordToolsIT::closeDialogs);
	}

	@AfterEach
	void closeShell() {
		// the widgets' last UI updates land before their shell goes
		long settled = System.currentTimeMillis() + 1000;
		// Polls until one second has passed, then disposes the shell.
		waitFor(() -> System.currentTimeMillis() > settled);
		shell.dispose();
	}

	/** What RecordsViewerWidget does with the text (its connection picker asks the workbench for the current one). */
	@Test
	void idsInAnyTextAreViewedPerObject() {
		// Two Accounts, so the grid is expected to hold two names.
		String a = insert(TAG + " View 1", null), b = insert(TAG + " View 2", null);
		// The text holds a full Id, a 15-character prefix of the second Id, and a string starting
		// "001". The expected grid shows both records, so both Id forms lead to a record.
		List<String> ids = Utils.extractIds("first " + a + ", then\n" + b.substring(0, 15) + " and 001nonsense");
		// The grouping by object is computed through offUi, and the widget receives the result.
		RecordIdsViewerWidget widget = new RecordIdsViewerWidget(shell, conn, offUi(() -> conn.groupRecordIdsByObject(ids, false)),
				RecordPreviewFieldsType.preview_fields, false);
		// Waits until a grid exists and has finished executing before its rows are read.
		waitFor(() -> !find(widget, SoqlDatagrid.class).isEmpty() && !find(widget, SoqlDatagrid.class).get(0).isExecuting());
		assertEquals(List.of(TAG + " View 1", TAG + " View 2"), names(find(widget, SoqlDatagrid.class).get(0)));
	}

	@Test
	void aDmlInTheClipboardRuns() {
		insert(TAG + " Clip", null);
		Utils.copyToClipboard("update Account set Description = 'From clipboard' where Name = '" + TAG + " Clip'");
		// The update statement in the clipboard becomes a DML job. The test takes the first job in
		// the list as this one.
		ActionsManager.instance.executeSoqlInClipboard(conn);
		DmlJob job = DmlJobsService.instance.getDmls().get(0);
		waitFor(() -> {
			// The status is refreshed on each poll, because the job object does not update itself
			// here.
			DmlJobsService.instance.refreshStatus(job);
			return job.getStatus().isFinished();
		});
		assertEquals(RunStatus.completed, job.getStatus(), job.getMessage());
		// The field is read back with a fresh query to confirm the update landed.
		assertEquals(List.of("From clipboard"), offUi(() -> conn.executeSoqlAllRows("select Description from Account where Name = '" + TAG + " Clip'",
				new NullProgressMonitor())).getRecords().stream().map(r -> r.getValue("Description")).toList());
	}

	@Test
	void thePreviewShowsTheRecordsOfTheSelectedText() {
		String id = insert(TAG + " Preview", null);
		RecordPreviewWidget widget = new RecordPreviewWidget(shell);
		// The request text "Id: " plus the Id is the selected text that the preview reads.
		widget.setInput(new RecordPreviewRequest(conn, "Id: " + id));
		waitFor(() -> !find(widget, Datatable.class).isEmpty());
		List<?> nodes = find(widget, Datatable.class).get(0).getAllRecords();
		// The first node is the record and carries its Name. One of its children carries the same
		// Name.
		RecordPreviewNode node = (RecordPreviewNode) nodes.get(0);
		assertEquals(TAG + " Preview", node.getValue());
		assertTrue(node.getChildren().stream().anyMatch(c -> (TAG + " Preview").equals(c.getValue())));
	}

	/** What RecentRecordsWidget's refresh loads (its connection picker is empty outside the application). */
	@Test
	void aRecordReadByRestIsTheMostRecent() {
		String id = insert(TAG + " Recent", null);
		// Reading the record through getRecord makes it first in the recent records, with order 0.
		offUi(() -> conn.getRecord("Account", id));
		RecentRecord rec = offUi(() -> conn.getRecentRecords()).get(0);
		assertEquals(List.of("Account", TAG + " Recent", id, 0), List.of(rec.sobject, rec.name, rec.id, rec.order));
	}

	@Test
	void searchDataFindsTheRecordsInEveryObject() {
		insert(TAG + " Found", null);
		// The first Text in the search widget is the search box. The Refresh toolbar item starts
		// the search.
		Composite widget = (Composite) new GlobalSearchInput(conn).createWidget(shell);
		find(widget, Text.class).get(0).setText(TAG + " Found");
		click(widget, "Refresh");
		waitFor(() -> !find(widget, SoqlDatagrid.class).isEmpty() && !find(widget, SoqlDatagrid.class).get(0).isExecuting());
		assertEquals(List.of(TAG + " Found"), names(find(widget, SoqlDatagrid.class).get(0)));
	}

	@Test
	void theBrowserStartsFromTheGivenRecord() {
		String top = insert(TAG + " Top", null);
		Composite widget = (Composite) new ParentChildBrowserWidgetInput(conn, List.of(top)).createWidget(shell);
		shell.open();
		Tree tree = find(widget, Tree.class).get(0);
		// Tree items read "Name [Id=...", so the item is matched on that prefix at any depth.
		waitFor(() -> items(tree.getItems()).anyMatch(i -> i.getText().startsWith(TAG + " Top [Id=" + top)));
	}

	@Test
	void theCloneTreeStartsFromTheRecordsOfAQuery() {
		String id = insert(TAG + " Clone", null);
		// A selection listener that does nothing, since only the tree is checked.
		CloneHierarchyTreeWidget widget = new CloneHierarchyTreeWidget(shell, conn, sels -> { });
		shell.open();
		// The tree is seeded from the records this query returns.
		widget.setSoql("select Id from Account where Name = '" + TAG + " Clone'");
		Tree tree = find(widget, Tree.class).get(0);
		waitFor(() -> items(tree.getItems()).anyMatch(i -> i.getText().startsWith(TAG + " Clone [Id=" + id)));
	}

	private static Stream<TreeItem> items(TreeItem[] items) {
		// Flattens the tree depth-first, each item before its children.
		return Arrays.stream(items).flatMap(i -> Stream.concat(Stream.of(i), items(i.getItems())));
	}

	private static void click(Composite in, String label) {
		// Fires Selection with an empty Event on the first toolbar item that has the label. get()
		// throws NoSuchElementException if no item matches.
		find(in, ToolBar.class).stream().flatMap(tb -> Arrays.stream(tb.getItems())).filter(i -> label.equals(i.getText())).findFirst().get()
				.notifyListeners(SWT.Selection, new Event());
	}

	private static String insert(String name, String parentId) {
		// setNew(true) makes the record an insert. ParentId is set only when a parent is given.
		SfdcRecord rec = new SfdcRecord().setNew(true).setField("Name", name);
		if (parentId != null) {
			rec.setField("ParentId", parentId);
		}
		offUi(() -> conn.insertRecords(new SfdcRecordSet(conn.getSobject("Account", null), List.of(rec)), new NullProgressMonitor()));
		// The insert reports failures on the record itself, and the record's errors become the
		// assertion message. On success the record holds its new Id.
		assertFalse(rec.isErrored(), String.valueOf(rec.getErrors()));
		return rec.getId();
	}

	private static List<String> names(SoqlDatagrid grid) {
		assertFalse(grid.isExecutionError());
		// Fails first if the grid's query errored. The names are then sorted, so the grid's row
		// order does not matter.
		return grid.getQueryState().getRecords().stream().map(rec -> rec.getString("Name")).sorted().toList();
	}
}
