/*
 * Creates each view class listed in plugin.xml the way the workbench does and checks that it shows
 * its expected widget. Focused tests cover the explorer, record hierarchy, execution history,
 * dataloads and the free-edition notice. views() scans plugin.xml with a regex, headlessViews
 * drops the names in ELSEWHERE, and viewShowsItsWidget looks up WIDGETS by the view's simple class
 * name. createView builds a fresh ToolBarManager and keeps it in the toolbar field, so a view's
 * toolbar contributions can be checked after createPartControl. One connection is started per
 * class in a shared temp workspace, and each test gets a new shell that is disposed afterwards.
 */
package com.raldefen.renrotix.ui.view;

import static com.raldefen.renrotix.ui.HeadlessParts.describe;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionToolsIT;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.recentrecords.RecentRecordsWidget;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptDialog;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.view.recordhierarchy.HierarchyRecord;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.HeadlessParts;
import com.raldefen.renrotix.ui.view.recordhierarchy.RecordHierarchyView;

/**
 * Every view registered in plugin.xml, created as the workbench creates it (no-arg constructor,
 * init with a site, createPartControl) under a licensed edition, in a fresh workspace holding one
 * connection that is not logged in. The site is an in-memory stand-in giving the action bars.
 */
class ViewsTest {

	/** The widget each view shows; it must be there, with no error or licence notice in the part. */
	private static final Map<String, String> WIDGETS = Map.ofEntries(
			Map.entry("ExplorerView", "ExplorerFilterTree"), Map.entry("OpenResourceView", "OpenResourceWidget"),
			Map.entry("DataAccountsView", "DataAccountsWidget"), Map.entry("RecordPreviewView", "RecordPreviewWidget"),
			Map.entry("ExecutionHistoryView", "ExecutionHistoryWidget"), Map.entry("SavedScriptsView", "SavedScriptsWidget"),
			Map.entry("DataloadsView", "DataloadsWidget"), Map.entry("DmlJobsView", "DmlJobsWidget"),
			Map.entry("DeploymentsView", "DeploymentsWidget"), Map.entry("FieldDataAnalysisView", "FdaWidget"),
			Map.entry("FavoritesView", "FavoritesWidget"), Map.entry("RecentFilesView", "RecentFilesWidget"),
			Map.entry("RecentObjectsView", "RecentObjectsWidget"), Map.entry("TestDataProfilesView", "TestDataWidget"),
			Map.entry("AsyncSoqlsView", "AsyncSoqlsWidget"), Map.entry("EditorFilesView", "EditorFilesWidget"),
			Map.entry("ScheduledJobsView", "ScheduledJobsWidget"), Map.entry("ValueViewerView", "ValueViewerWidget"),
			Map.entry("StandardScriptsView", "StandardScriptsWidget"), Map.entry("SoqlResultsView", "SoqlDatagrid"),
			Map.entry("SoslResultsView", "SoslDatagrid"), Map.entry("SqlResultsView", "RfeToolBar"),
			Map.entry("SoqlExplainView", "SoqlExplainPlanWidget"), Map.entry("RecordsViewerView", "RecordsViewerWidget"));
	/**
	 * Covered by their own tests below (RecordHierarchyView shows nothing before its input), or
	 * not coverable here: the console and marker views need the running workbench's plugins, the
	 * records viewer, variables and recent records ask the workbench selection for the current
	 * connection (the recent records widget is built with one below), and RecordHistoryView's
	 * widget describes its object in the org on creation.
	 */
	private static final Set<String> ELSEWHERE = Set.of("RecentRecordsView", "RecordHierarchyView", "RaldefenConsoleView",
			"MessagesView", "RecordHistoryView", "RecordsViewerView", "VariablesView");

	/**
	 * Shared by all tests in the class. Dataloads, history entries and scripts added by one test
	 * stay for the next, which is why those tests make names and texts unique with
	 * System.nanoTime.
	 */
	@TempDir
	static Path workspace;
	private static Connection conn;
	private Shell shell;
	/**
	 * Reassigned by each createView call, so viewShowsItsWidget sees only the items contributed by
	 * the view it just created.
	 */
	private ToolBarManager toolbar;

	@BeforeAll
	static void setUp() throws Exception {
		// The connection created here appears as "Test Org", the text the explorer test looks for.
		conn = HeadlessParts.start(workspace);
	}

	@AfterAll
	static void tearDown() {
		HeadlessParts.stop();
	}

	@BeforeEach
	void openShell() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	static List<String> views() throws Exception {
		List<String> views = new ArrayList<>();
		// plugin.xml is read relative to the working directory. The regex captures the class
		// attribute of each <view element, allowing other attributes before it, and accepts only
		// word characters and dots in the value. Views are returned in file order.
		Matcher m = Pattern.compile("<view [^>]*class=\"([\\w.]+)\"").matcher(Files.readString(Path.of("plugin.xml")));
		while (m.find()) {
			views.add(m.group(1));
		}
		return views;
	}

	static List<String> headlessViews() throws Exception {
		// Filtering uses the simple name, so a view in any package whose simple name is in
		// ELSEWHERE is left out.
		return views().stream().filter(v -> !ELSEWHERE.contains(simpleName(v))).collect(Collectors.toList());
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("headlessViews")
	void viewShowsItsWidget(String viewClass) throws Exception {
		String widget = WIDGETS.get(simpleName(viewClass));
		// A new view listed in neither WIDGETS nor ELSEWHERE fails with a message pointing to
		// both, instead of being skipped.
		assertNotNull(widget, "no widget known for " + viewClass + "; add it to WIDGETS or ELSEWHERE");
		ViewPart view = createView(viewClass);
		Control found = find(shell, widget);
		assertNotNull(found, widget + " not shown; part holds " + describe(shell));
		// A grid that stays empty until its first input shows the part's toolbar actions.
		assertTrue(((Composite) found).getChildren().length > 0 || toolbar.getItems().length > 0, widget + " shows nothing");
		// The licence notice is also an ErrorText, as the free-edition test shows, so this check
		// covers it as well.
		assertNull(find(shell, "ErrorText"), "error shown: " + describe(shell));
		view.dispose();
	}

	@Test
	void explorerListsTheConnection() throws Exception {
		ViewPart view = createView("com.raldefen.renrotix.ui.view.explorer.ExplorerView");
		// The first Tree under the shell is taken as the explorer's tree.
		Tree tree = (Tree) find(shell, "Tree");
		// contains is used rather than equals, so item text may hold more than the connection
		// name.
		assertTrue(List.of(tree.getItems()).stream().anyMatch(item -> item.getText().contains("Test Org")),
				"connections shown: " + List.of(tree.getItems()));
		view.dispose();
	}

	/** The view asks the workbench selection for the connection; the widget is built with it. */
	@Test
	void recentRecordsWidgetShowsItsControls() {
		// The widget is built directly on the test shell, so closeShell disposes it along with the
		// shell.
		new RecentRecordsWidget(shell, conn);
		assertNotNull(find(shell, "DatatableGrid"), describe(shell));
		assertNull(find(shell, "ErrorText"), describe(shell));
	}

	@Test
	void recordHierarchyShowsTheHierarchyAndNamesThePart() throws Exception {
		RecordHierarchyView view = (RecordHierarchyView) createView(RecordHierarchyView.class.getName());
		// The child's parentId 001A matches the top node's id, giving a two-level tree.
		HierarchyRecord top = node("001A", null, "Parent Co");
		HierarchyRecord child = node("001B", "001A", "Child Co");
		top.addChild(child);
		SobjectDetails account = new SobjectDetails();
		account.setName("Account");
		// The arguments are the connection, object details named Account, the field name
		// "ParentId", the id 001B and the root node. The title joins the object name and the name
		// of record 001B: "Record Hierarchy - Account - Child Co".
		view.setInput(conn, account, "ParentId", "001B", top);
		assertEquals("Record Hierarchy - Account - Child Co", view.getPartName());
		Tree tree = (Tree) find(shell, "Tree");
		// The root record is the first top-level item, and the child is nested beneath it.
		assertEquals("Parent Co", tree.getItem(0).getText());
		assertEquals("Child Co", tree.getItem(0).getItem(0).getText());
		view.dispose();
	}

	/** Save as Script on a history row opens the new script with the row's text, in the default folder. */
	@Test
	void historyRowSavedAsScriptKeepsItsText() throws Exception {
		// The nanoTime suffix makes the text unique, so the script found below can only come from
		// this row, even when other scripts exist in the shared workspace.
		String text = "select Id from Account where Name = 'Saved " + System.nanoTime() + "'";
		// The entry is added before the view is created, so the view can list it when it builds
		// its grid. The test then selects row 0 as that entry.
		ExecutionHistoryService.INSTANCE.add(conn.getName(), text, null);
		ViewPart view = createView("com.raldefen.renrotix.ui.view.executionhistory.ExecutionHistoryView");
		DatatableGrid<?> grid = HeadlessParts.find(shell, DatatableGrid.class).get(0);
		grid.setSelection(0);
		// The context menu is filled by calling the grid's menu handler on a fresh MenuManager.
		RfeMenuManager menu = new RfeMenuManager(new MenuManager());
		grid.getOptions().getMenuHandler().accept(menu);
		// Prepares the "New Saved Script" dialog to be answered with OK and no edits. The returned
		// future is what the closing step below waits on.
		CompletableFuture<String> saved = ConnectionToolsIT.answer("New Saved Script", s -> { }, "OK");
		// an empty script is refused and the dialog stays: it is closed instead of waiting
		saved.thenRun(() -> Display.getDefault().timerExec(2000, () -> Arrays.stream(Display.getDefault().getShells())
				.filter(s -> s.getData() instanceof SavedScriptDialog).forEach(Shell::close)));
		// The action is found by its text among the action items. orElseThrow fails the test if
		// the menu has no Save as Script entry.
		Arrays.stream(menu.getMenuManager().getItems()).filter(ActionContributionItem.class::isInstance)
				.map(i -> ((ActionContributionItem) i).getAction())
				.filter(a -> "Save as Script".equals(a.getText())).findFirst().orElseThrow().run();
		// The script is looked up by its exact text rather than its position in the list.
		SavedScript script = SavedScriptsService.INSTANCE.getSavedScripts().stream().filter(ss -> text.equals(ss.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no saved script has the history text"));
		// A blank folder is the default folder the script is expected in.
		assertTrue(Dtils.isBlank(script.getFolder()), script.getFolder());
		view.dispose();
	}

	/** Opened with nothing selected, the dataloads view selects the newest dataload and lists its runs. */
	@Test
	void dataloadsViewListsTheRunsOfTheDataloadItSelects() throws Exception {
		// Added through DataloadService so the view lists it among the dataloads.
		Dataload dataload = new Dataload().setName("Newest " + System.nanoTime());
		DataloadService.INSTANCE.addNew(dataload);
		DataloadRun run = new DataloadRun().setId("run-1").setRun_num(1).setStatus(RunStatus.completed).setStarted_at(ZonedDateTime.now());
		// The run is saved to the path getDataloadRunFile gives for this dataload and run id under
		// the dataloads directory, so it is stored as a run of that dataload.
		WorkspaceManager.INSTANCE.saveObject(DataloadService.INSTANCE.getDataloadRunFile(WorkspaceManager.INSTANCE.getDataloadsDir(), dataload.getId(), run.getId()), run);
		ViewPart view = createView("com.raldefen.renrotix.ui.view.dataload.DataloadsView");
		DatatableGrid<?> dataloads = HeadlessParts.find(shell, DatatableGrid.class).get(0);
		// Selection may be applied after createPartControl returns, so the test waits for it
		// before reading.
		HeadlessParts.waitFor(() -> dataloads.getSelection() != null);
		assertEquals(dataload.getName(), ((Dataload) dataloads.getSelection()).getName());
		// The first Datatable under the shell holds the runs of the selected dataload.
		List<?> runs = HeadlessParts.find(shell, Datatable.class).get(0).getAllRecords();
		assertEquals(List.of("run-1"), runs.stream().map(r -> ((DataloadRun) r).getId()).collect(Collectors.toList()));
		view.dispose();
	}

	/** A run started for another dataload selects that dataload and lists its runs. */
	@Test
	void dataloadsViewFollowsARunOfAnotherDataload() throws Exception {
		// "Other" is added before a second dataload, so the view's first selection is not this one
		// and the event has to change it.
		Dataload other = new Dataload().setName("Other " + System.nanoTime());
		DataloadService.INSTANCE.addNew(other);
		DataloadService.INSTANCE.addNew(new Dataload().setName("Newest " + System.nanoTime()));
		// The run is tied to the other dataload through setDataload_id and is still processing.
		DataloadRun run = new DataloadRun().setId("run-2").setRun_num(1).setStatus(RunStatus.processing).setStarted_at(ZonedDateTime.now())
				.setDataload_id(other.getId());
		WorkspaceManager.INSTANCE.saveObject(DataloadService.INSTANCE.getDataloadRunFile(WorkspaceManager.INSTANCE.getDataloadsDir(), other.getId(), run.getId()), run);
		ViewPart view = createView("com.raldefen.renrotix.ui.view.dataload.DataloadsView");
		DatatableGrid<?> dataloads = HeadlessParts.find(shell, DatatableGrid.class).get(0);
		HeadlessParts.waitFor(() -> dataloads.getSelection() != null);

		// The assertions follow immediately with no wait, so the selection and run list must
		// already reflect the event when publish returns.
		EventService.instance.publish(Events.DataloadRun_Added, run);

		assertEquals(other.getName(), ((Dataload) dataloads.getSelection()).getName());
		List<?> runs = HeadlessParts.find(shell, Datatable.class).get(0).getAllRecords();
		assertEquals(List.of("run-2"), runs.stream().map(r -> ((DataloadRun) r).getId()).collect(Collectors.toList()));
		view.dispose();
	}

	/** Below the edition a view needs, the part shows the notice instead of the widget. */
	@ParameterizedTest
	@ValueSource(strings = { "com.raldefen.renrotix.ui.view.recentfiles.RecentFilesView",
			"com.raldefen.renrotix.ui.view.recordsviewer.RecordsViewerView",
			"com.raldefen.renrotix.ui.view.recordpreview.RecordPreviewView" })
	void freeEditionShowsTheNoticeInstead(String viewClass) throws Exception {
		// The edition is lowered for this view only. The finally block sets enterprise again even
		// when an assertion fails, so later tests run licensed.
		LicenseService.INSTANCE.setEdition(ProductEdition.free);
		try {
			ViewPart view = createView(viewClass);
			ErrorText notice = (ErrorText) find(shell, "ErrorText");
			assertNotNull(notice, describe(shell));
			// The notice text must mention "editions".
			assertTrue(notice.getText().contains("editions"), notice.getText());
			// The view's normal widget must not be built alongside the notice.
			assertNull(find(shell, WIDGETS.get(simpleName(viewClass))));
			view.dispose();
		} finally {
			LicenseService.INSTANCE.setEdition(ProductEdition.enterprise);
		}
	}

	private ViewPart createView(String viewClass) throws Exception {
		toolbar = new ToolBarManager();
		// The action bars answer getToolBarManager, getMenuManager and getStatusLineManager with
		// new managers. The toolbar one is kept in the field.
		IActionBars bars = stub(IActionBars.class, Map.of("getToolBarManager", toolbar,
				"getMenuManager", new MenuManager(), "getStatusLineManager", new StatusLineManager()));
		// The view is built through its public no-arg constructor by reflection; a view without
		// one throws here.
		ViewPart view = (ViewPart) Class.forName(viewClass).getConstructor().newInstance();
		// The site answers getActionBars and getShell, and init comes before createPartControl as
		// the part needs.
		view.init(stub(IViewSite.class, Map.of("getActionBars", bars, "getShell", shell)));
		view.createPartControl(shell);
		return view;
	}

	private static HierarchyRecord node(String id, String parentId, String name) {
		HierarchyRecord node = new HierarchyRecord(id, parentId);
		// The record reuses the node's id and stores the display name under "Name", which is the
		// text the hierarchy tree shows.
		node.setRecord(new SfdcRecord().setId(id).setField("Name", name));
		return node;
	}

	private static String simpleName(String className) {
		// lastIndexOf returns -1 when there is no dot, so a name without a package comes back
		// whole.
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
