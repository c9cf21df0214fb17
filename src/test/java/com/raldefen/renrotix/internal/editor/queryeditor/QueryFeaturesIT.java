/*
 * Drives the query editor's features end to end against the connection that OrgStandIn.connect
 * returns. Each test seeds Account rows through insert, runs one feature through its widget,
 * service or the Connection, and then checks either the org's data with values or a grid's records
 * with names. Widgets are built on a per-test Shell that closeShell disposes. Grids are awaited
 * with waitFor until they stop executing, Eclipse jobs by name with finishJobs, and DML jobs by
 * status with finishDml. All tests share one connection, the messages list and the TAG prefix,
 * which sets this run's rows apart from seeded data.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.offUi;
import static com.raldefen.renrotix.ui.HeadlessParts.closeMessages;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.press;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.asyncsoql.AsyncSoqlDialog;
import com.raldefen.renrotix.internal.asyncsoql.AsyncSoqlService;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlMappingEntry;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.handlers.HistoryContent;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.dmljobs.DmlJobsService;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.restclient.model.HttpMethod;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScript;
import com.raldefen.renrotix.internal.savedscripts.model.SavedScriptImportType;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptsContent;
import com.raldefen.renrotix.internal.soqlexplain.SoqlExplainPlanWidget;
import com.raldefen.renrotix.internal.soqlexplain.model.Plan;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.DialogMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the org stand-in: Bulk API, split range and async queries,
 * query plans, new and related records, record history, attachments, REST requests, and
 * saved scripts and history items run in a connection.
 */
class QueryFeaturesIT {

	/**
	 * Prefix of every name these tests create. The nanosecond suffix differs between runs, so the
	 * like filters on TAG pick out this run's rows and not those left by earlier runs in the same
	 * org.
	 */
	private static final String TAG = "QF" + System.nanoTime();
	/**
	 * Passed to closeMessages in setUp, which fills it with the messages it closes. The
	 * attachments test clears it so that the export's summary is its only entry.
	 */
	private static final List<String> messages = new ArrayList<>();
	/**
	 * JUnit fills this static field with a temporary directory for the class before setUp runs.
	 */
	@TempDir
	static Path workspace;
	private static Connection conn;
	private static Display display;
	/**
	 * Built when JUnit creates the instance for each test, after setUp has set display. It is the
	 * parent of every widget a test builds, and closeShell disposes it together with them.
	 */
	private final Shell shell = new Shell(display);

	@BeforeAll
	static void setUp() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Query Features Org");
		// Turns off the confirmation step, so that grid.save in the tests goes ahead without a
		// dialog.
		conn.getConnConfig().setConfirmDatagridSaves(false);
		closeMessages(messages);
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	@Test
	void bulkApiQueryWithPkChunkingGivesTheRecords() {
		insert(TAG + " Bulk 1", null);
		insert(TAG + " Bulk 2", null);
		// names sorts its result, so the expected list is in alphabetical order whatever order the
		// Bulk API chunks return.
		assertEquals(List.of(TAG + " Bulk 1", TAG + " Bulk 2"), names(query("select Id, Name from Account where Name like '" + TAG + " Bulk%'",
				new ScriptExecutionOptions().setUseBulkApi(true).setBulkApiPkChunking(true))));
	}

	@Test
	void splitRangesKeepTheQuerysConditionAndTakeEachRecordOnce() {
		insert(TAG + " Split 1", null);
		insert(TAG + " Split 2", null);
		// The range runs from three days back to one day ahead in two-day steps, giving [now-3d,
		// now-1d] and [now-1d, now+1d]; both new rows fall in the second. Expecting each name once
		// shows that no row is taken twice.
		ZonedDateTime now = ZonedDateTime.now();
		// the seeded Acme was created a month ago, before the ranges
		assertEquals(List.of(TAG + " Split 1", TAG + " Split 2"), names(query("select Name from Account where Name like '" + TAG
				+ " Split%' or Name = 'Acme Corporation'", new ScriptExecutionOptions().setSplitRanges(true).setSplitRangeField("CreatedDate")
						.setSplitRangeFromTime(now.minusDays(3)).setSplitRangeToTime(now.plusDays(1)).setSplitRangeDays(2))));
	}

	@Test
	void asyncSoqlCopiesTheRowsIntoTheTargetUnlessCancelled() {
		String acc = insert(TAG + " Async", null);
		// Two identical entries: the first is left to finish, and the second is cancelled after
		// asyncSoql has already asserted that its run is Running.
		AsyncSoqlEntry copy = asyncSoql(acc), cancelled = asyncSoql(acc);
		offUi(() -> conn.cancelAsyncSoql(cancelled.getRuns().get(0).getJobId(), new NullProgressMonitor()));
		// The statuses read below come from the same entry objects after this refresh against the
		// org.
		offUi(() -> AsyncSoqlService.instance.refreshJobs(new NullProgressMonitor()));
		assertEquals(List.of("Complete", "Canceled"), List.of(copy.getRuns().get(0).getStatus(), cancelled.getRuns().get(0).getStatus()));
		// Only the copy that was not cancelled wrote a Budget, so exactly one row points to the
		// Account.
		assertEquals(List.of(TAG + " Async"), values("select Name from Budget__c where Account__c = '" + acc + "'", "Name"));
	}

	/** An upsert async SOQL opened for editing and saved keeps the external id field it upserts by. */
	@Test
	void anUpsertAsyncSoqlEditedAndSavedKeepsItsExternalIdField() {
		// Fetches Budget__c's describe on the connection, off the UI thread, before the dialog is
		// built on it.
		offUi(() -> conn.getSobject("Budget__c", new NullProgressMonitor()));
		AsyncSoqlEntry entry = new AsyncSoqlEntry().setConnName(conn.getName()).setName(TAG + " Upsert").setOperation("upsert")
				.setQuery("select Id, Name from Account").setTargetObject("Budget__c").setTargetExternalIdField("External_Id__c");
		AsyncSoqlDialog dialog = new AsyncSoqlDialog(shell, entry, DialogMode.edit);
		dialog.create();
		// Only create() is called, which builds the controls without opening the dialog. The
		// assertion reads the same entry object the dialog was given.
		press(dialog.getShell(), "Save");
		assertEquals("External_Id__c", entry.getTargetExternalIdField());
	}

	@Test
	void queryPlanOfASelectiveQueryLeadsWithTheIndex() {
		SoqlExplainPlanWidget widget = new SoqlExplainPlanWidget(shell);
		// The filter on the new record's Id is what makes the query selective.
		widget.setInput(conn, "select Name from Account where Id = '" + insert(TAG + " Plan", null) + "'");
		waitFor(() -> !widget.isExecuting());
		// The plan table's first row is the leading plan: Index operation, cardinality 1, on
		// Account.
		Plan plan = (Plan) find(widget, Datatable.class).get(0).getAllRecords().get(0);
		assertEquals(List.of("Index", 1, "Account"), List.of(plan.getLeadingOperationType(), plan.getCardinality(), plan.getSobjectType()));
	}

	@Test
	void aNewRecordTypedIntoTheGridIsInserted() {
		SoqlDatagrid grid = new SoqlDatagrid(shell, null, true);
		grid.setNewInputNewRecords(conn, "Account", null);
		// The record list holds the blank new row that the name is typed into.
		SfdcRecord rec = grid.getQueryState().getRecords().get(0);
		grid.setValue(rec, "Name", TAG + " New");
		grid.save(null, false);
		// A clean grid means the save left nothing pending. The query must return exactly the Id
		// that the save set on the record.
		assertFalse(grid.isDirty());
		assertEquals(List.of(rec.getId()), values("select Id from Account where Name = '" + TAG + " New'", "Id"));
	}

	@Test
	void childParentAndFullRecordsOfTheSelectedRow() {
		String top = insert(TAG + " Top", null);
		insert(TAG + " Sub 1", top);
		insert(TAG + " Sub 2", top);
		SoqlDatagrid grid = query("select Id, Name from Account where Id = '" + top + "'", null);
		// Child and parent views act on the selected row, so row 0 has to be selected first.
		grid.getGrid().selectRow(0);
		grid.viewChildRecords(grid.getSobject().getChildField("ChildAccounts"));
		// tab waits until the child tab's title is complete before reading the grid inside it.
		assertEquals(List.of(TAG + " Sub 1", TAG + " Sub 2"), names(tab(grid, "Child - ChildAccounts")));
		SoqlDatagrid sub = query("select Id, ParentId from Account where Name = '" + TAG + " Sub 1'", null);
		sub.getGrid().selectRow(0);
		// Picks the parent lookup by its relationship name Parent, the lookup that insert filled
		// through ParentId.
		sub.viewParentRecords(sub.getSobject().getParentFields().stream().filter(f -> "Parent".equals(f.getRelationshipName())).findFirst().get());
		assertEquals(List.of(TAG + " Top"), names(tab(sub, "Parent - Parent")));
		// Builds the full-record SOQL for the top Account from the first grid's describe and runs
		// it in a new grid.
		assertEquals(List.of(TAG + " Top"), names(query(ExecutionUtils.getViewFullRecordsSoql(grid.getSobject(), List.of(top)), null)));
		// the grids hear of a selection 500 ms after it settles: not after their shell is gone
		long settled = System.currentTimeMillis() + 700;
		waitFor(() -> System.currentTimeMillis() > settled);
	}

	@Test
	void fieldHistoryGroupsTheChangesOfEachSave() {
		String id = insert(TAG + " History", null);
		SoqlDatagrid grid = query("select Id, Rating, Industry from Account where Id = '" + id + "'", null);
		SfdcRecord rec = grid.getQueryState().getRecords().get(0);
		grid.setValue(rec, "Rating", "Hot");
		grid.setValue(rec, "Industry", "Energy");
		grid.save(null, false);
		grid.setValue(rec, "Rating", "Cold");
		grid.save(null, false);
		HistoryContent history = offUi(() -> conn.getRecordHistoryHandler().getRecordHistory("Account", List.of(id), new NullProgressMonitor()));
		// Only the two fields that changed appear, Industry and Rating.
		assertEquals(List.of("Industry", "Rating"), history.getFields());
		// Each history entry is flattened as Rating then Industry. The first save set both (Hot,
		// Energy) and the second only Rating (Cold, with no Industry value), which gives Hot,
		// Energy, Cold, null.
		assertEquals(Arrays.asList("Hot", "Energy", "Cold", null), history.getRecords().stream()
				.flatMap(h -> Stream.of(h.getNewValue("Rating"), h.getNewValue("Industry"))).toList());
	}

	@Test
	void attachmentsImportedFromAFolderExportPerParent(@TempDir Path dir) throws Exception {
		String id = insert(TAG + " Files", null);
		// Includes 0 and 255, so the round trip is checked with bytes that are not text.
		byte[] bin = { 0, 1, 2, (byte) 255 };
		Files.createDirectories(dir.resolve("in"));
		Files.writeString(dir.resolve("in/a.txt"), "alpha");
		Files.write(dir.resolve("in/b.bin"), bin);
		conn.importAttachmentsInJob(id, dir.resolve("in").toFile(), false);
		finishJobs("Attachments");
		// Drops the messages from the import, so the list then holds only what the export reports.
		messages.clear();
		// The pattern puts each file in a folder named after its parent record's id, which is the
		// path the reads below use.
		conn.exportAttachments(List.of(id), dir.resolve("out").toString(), "${parent_id}/${file_name}", false);
		finishJobs("Attachments");
		assertEquals(List.of("2 attachments have been exported and saved to " + dir.resolve("out")), messages);
		assertEquals("alpha", Files.readString(dir.resolve("out/" + id + "/a.txt")));
		assertArrayEquals(bin, Files.readAllBytes(dir.resolve("out/" + id + "/b.bin")));
	}

	/** What the REST explorer sends (its widget's connection picker needs the workbench). */
	@Test
	void restExplorerRequestReachesTheOrg() {
		String id = insert(TAG + " Rest", null);
		// 204 is the success status with no body that an sobject PATCH returns over REST.
		assertEquals(204, offUi(() -> conn.getRestClientWithoutBase().execute(HttpMethod.PATCH, Map.of("Content-Type", "application/json"),
				"/services/data/v58.0/sobjects/Account/" + id, "{\"Description\": \"By REST\"}")).getStatusCode());
		assertEquals(List.of("By REST"), values("select Description from Account where Id = '" + id + "'", "Description"));
	}

	@Test
	void aSavedScriptRunsInTheChosenConnection() {
		insert(TAG + " Saved", null);
		SavedScriptsService.INSTANCE.add(new SavedScript().setName(TAG)
				.setText("update Account set Description = 'By saved script' where Name = '" + TAG + " Saved'").setConnections(List.of(conn.getName())));
		// The scripts are read back for this connection and run; the update executes as a
		// background DML job that finishDml waits on.
		ActionsManager.instance.executeSavedScripts(conn, SavedScriptsService.INSTANCE.getSavedScripts(conn));
		finishDml();
		assertEquals(List.of("By saved script"), values("select Description from Account where Name = '" + TAG + " Saved'", "Description"));
	}

	/** Importing a file whose every script matches a saved one by name, in overwrite mode, saves the new texts. */
	@Test
	void anOverwritingImportIsSaved(@TempDir Path dir) throws Exception {
		SavedScriptsService.INSTANCE.add(new SavedScript().setName(TAG + " Import").setText("select Id from Account").setConnections(List.of("Another Org")));
		Path file = dir.resolve("import-scripts.json");
		Files.writeString(file, JsonMapper.INSTANCE.toJson(new ScriptsContent()
				.setItems(List.of(new SavedScript().setName(TAG + " Import").setText("select Name from Account")
				.setConnections(List.of("Another Org"))))));
		SavedScriptsService.INSTANCE.importScripts(file.toString(), SavedScriptImportType.overwrite);
		// Reads the workspace's saved-scripts file rather than the service, so the check covers
		// what was written to disk.
		ScriptsContent saved = WorkspaceManager.INSTANCE.readObjectIgnoreErrors(WorkspaceManager.INSTANCE.getSavedScriptFile(), ScriptsContent.class);
		assertEquals(List.of("select Name from Account"), saved.getItems().stream()
				.filter(s -> s.getName().equals(TAG + " Import")).map(SavedScript::getText).toList());
	}

	@Test
	void aHistoryItemOfAnotherOrgRunsInTheChosenConnection() {
		insert(TAG + " Old", null);
		// The item is recorded for Another Org but run in conn. subList(0, 1) passes only the
		// first history item, which the test expects to be the delete just added.
		ExecutionHistoryService.INSTANCE.add("Another Org", "delete from Account where Name = '" + TAG + " Old'", null);
		ActionsManager.instance.executeExecutionHistoryItems(conn, ExecutionHistoryService.INSTANCE.getHistoryItems().subList(0, 1));
		finishDml();
		// An empty list means the delete removed the record.
		assertEquals(List.of(), values("select Id from Account where Name = '" + TAG + " Old'", "Id"));
	}

	/** Saved and run as the async SOQL dialog's OK does: the Account's row becomes a Budget of it. */
	private static AsyncSoqlEntry asyncSoql(String acc) {
		// Maps Id to the Budget's Account__c lookup and Name to Name, so the copy can later be
		// found by the Account's id.
		AsyncSoqlEntry entry = new AsyncSoqlEntry().setConnName(conn.getName()).setQuery("select Id, Name from Account where Id = '" + acc + "'")
				.setTargetObject("Budget__c")
				.setFieldMapping(List.of(new AsyncSoqlMappingEntry().setInputField("Id").setOutputField("Account__c"),
						new AsyncSoqlMappingEntry().setInputField("Name").setOutputField("Name")));
		AsyncSoqlService.instance.addNew(entry);
		ActionsManager.instance.executeAsyncSoql(entry);
		finishJobs("Async Soql");
		// Once the local job is gone, the run on the org is still going, so its status reads
		// Running.
		assertEquals("Running", entry.getRuns().get(0).getStatus());
		return entry;
	}

	private static void finishJobs(String name) {
		// Polls until the job manager knows of no job whose name contains name; find(null) returns
		// jobs of every family.
		waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().contains(name)));
	}

	private static void finishDml() {
		// Takes the first job in the service's list as the one just started. It refreshes that
		// job's status from the org until it is finished, then fails with the job's message unless
		// the job completed.
		DmlJob job = DmlJobsService.instance.getDmls().get(0);
		waitFor(() -> {
			DmlJobsService.instance.refreshStatus(job);
			return job.getStatus().isFinished();
		});
		assertEquals(RunStatus.completed, job.getStatus(), job.getMessage());
	}

	/**
	 * Inserts one Account named name, under parentId when that is not null, and returns the Id the
	 * insert sets on the record. An errored record fails the test and shows its errors.
	 */
	private static String insert(String name, String parentId) {
		SfdcRecord rec = new SfdcRecord().setNew(true).setField("Name", name);
		if (parentId != null) {
			rec.setField("ParentId", parentId);
		}
		offUi(() -> conn.insertRecords(new SfdcRecordSet(conn.getSobject("Account", null), List.of(rec)), new NullProgressMonitor()));
		assertFalse(rec.isErrored(), String.valueOf(rec.getErrors()));
		return rec.getId();
	}

	/**
	 * Runs soql and returns field's value from each record, in the order the records come back.
	 */
	private static List<Object> values(String soql, String field) {
		return offUi(() -> conn.executeSoqlAllRows(soql, new NullProgressMonitor())).getRecords().stream().map(r -> r.getValue(field)).toList();
	}

	/**
	 * Runs soql in a new grid on the test's shell, with default options when none are given, and
	 * waits until execution ends. An execution error fails the test with the query as its message.
	 */
	private SoqlDatagrid query(String soql, ScriptExecutionOptions options) {
		SoqlDatagrid grid = new SoqlDatagrid(shell, null, true);
		grid.setNewInput(null, conn, soql, soql, SoqlQueryState.default_batchsize, options == null ? new ScriptExecutionOptions() : options);
		waitFor(() -> !grid.isExecuting());
		assertFalse(grid.isExecutionError(), soql);
		return grid;
	}

	/**
	 * Returns the grid in the first tab whose title starts with title. It first waits until the
	 * title ends with ')', which the tests take as the sign that the tab's query is done.
	 */
	private static SoqlDatagrid tab(SoqlDatagrid grid, String title) {
		CTabItem item = find(grid, CTabFolder.class).stream().flatMap(f -> Arrays.stream(f.getItems()))
				.filter(i -> i.getText().startsWith(title)).findFirst().get();
		waitFor(() -> item.getText().endsWith(")"));
		return find((Composite) item.getControl(), SoqlDatagrid.class).get(0);
	}

	/**
	 * Sorted so that assertions do not depend on the order the records come back in.
	 */
	private static List<String> names(SoqlDatagrid grid) {
		return grid.getQueryState().getRecords().stream().map(rec -> rec.getString("Name")).sorted().toList();
	}
}
