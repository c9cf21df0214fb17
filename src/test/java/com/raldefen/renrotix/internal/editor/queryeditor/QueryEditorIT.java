/*
 * Runs the query editor's statements against the org connection the way its Execute does. SOQL
 * goes through a `SoqlDatagrid` in this test's shell, and `query` waits for execution and expects
 * no error. DML goes through `ScriptExecutor`, and `dml` polls the newest `DmlJobsService` job
 * until it finishes. SOSL goes through a `SoslDatagrid`. Each test first inserts its own Accounts
 * through `insertAccount`, naming them with this run's TAG, and then reads the results back from
 * the grids or from fresh queries. Grid edits are saved without confirmation, because the
 * connection config is changed once before the tests.
 */
package com.raldefen.renrotix.internal.editor.queryeditor;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.offUi;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.dmljobs.DmlJobsService;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.variables.VariablesService;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.renrotix.internal.view.soqlresult.SetCellsAction;
import com.raldefen.renrotix.internal.view.soqlresult.SetCellsTarget;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDataGridOptions;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridExportAction;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlQueryError;
import com.raldefen.renrotix.internal.view.soslresult.SoslDatagrid;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the org stand-in: the query editor's SOQL, SOSL and DML
 * statements as its executor hands them on (bind variables substituted, the run recorded in the
 * execution history), and edits saved from the SOQL results grid.
 */
class QueryEditorIT {

	/**
	 * The full `nanoTime` value makes the prefix of one run differ from earlier runs; the `like
	 * 'TAG%'` filters depend on that, so they match only this run's records.
	 */
	private static final String TAG = "QE" + System.nanoTime();
	private static Connection conn;
	private static Display display;
	/**
	 * A new shell for each test instance, which needs `display` to have been set by `setUp` first;
	 * every grid a test builds lives in it and is disposed with it.
	 */
	private final Shell shell = new Shell(display);

	@BeforeAll
	static void setUp() throws Exception {
		display = Display.getDefault();
		conn = OrgStandIn.connect("Query Editor Org");
		// what the connection dialog stores when datagrid saves are not to be confirmed
		conn.getConnConfig().setConfirmDatagridSaves(false);
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	@Test
	void soqlOfTheEditorShowsTheMatchingRecordsWithTheirParents() {
		String parent = insertAccount(TAG + " Parent", null);
		insertAccount(TAG + " Child A", parent);
		insertAccount(TAG + " Child B", parent);
		insertAccount(TAG + " Orphan", null);
		// `ParentId != null` drops the Parent and the Orphan, and `desc` puts "Child B" before
		// "Child A".
		SoqlDatagrid grid = query("select Name, Parent.Name from Account where Name like '" + TAG + "%' and ParentId != null order by Name desc");
		assertEquals(List.of(TAG + " Child B/" + TAG + " Parent", TAG + " Child A/" + TAG + " Parent"), grid.getQueryState().getRecords()
				.stream().map(rec -> rec.getString("Name") + "/" + rec.getString("Parent.Name")).collect(Collectors.toList()));
	}

	@Test
	void anEditSavedFromTheGridReachesTheOrg() {
		String id = insertAccount(TAG + " Edited", null);
		String soql = "select Id, Name, Description, Type from Account where Id = '" + id + "'";
		SoqlDatagrid grid = query(soql);
		grid.setValue(grid.getQueryState().getRecords().get(0), "Description", "Changed in the grid");
		grid.setValue(grid.getQueryState().getRecords().get(0), "Type", "Customer - Direct");
		assertTrue(grid.isDirty());
		// After a successful save the grid is no longer dirty; the next line checks exactly that.
		grid.save(null, false);
		assertFalse(grid.isDirty());
		// A new grid queries the org again, so the values are checked as the org stored them.
		SfdcRecord saved = query(soql).getQueryState().getRecords().get(0);
		assertEquals("Changed in the grid/Customer - Direct", saved.getString("Description") + "/" + saved.getString("Type"));
	}

	/** In form view the rows are the fields and the columns the records: a cell set there changes that record's field. */
	@Test
	void aCellSetInFormViewChangesTheFieldOfItsRecord() {
		insertAccount(TAG + " Form 1", null);
		insertAccount(TAG + " Form 2", null);
		String soql = "select Id, Name from Account where Name like '" + TAG + " Form%' order by Name";
		// Form view with the toolbar on, built directly because the `query` helper makes a grid in
		// the default view.
		SoqlDatagrid grid = new SoqlDatagrid(shell, new SoqlDataGridOptions().setShowToolbar(true).setFormView(true));
		grid.setNewInput(null, conn, soql, soql, SoqlQueryState.default_batchsize, new ScriptExecutionOptions());
		waitFor(() -> !grid.isExecuting());
		// row 1 is Name, column 0 the first record
		grid.getGrid().setSelection(new DatagridSelection(List.of(1), List.of(0)));
		grid.setCellsTo(SetCellsTarget.selected_all, SetCellsAction.specified_value, TAG + " Form Renamed");
		grid.save(null, false);
		// "Form 1" is renamed; ordered by Name, "Form 2" sorts before "Form Renamed" because '2'
		// comes before 'R'.
		assertEquals(List.of(TAG + " Form 2", TAG + " Form Renamed"), query(soql).getQueryState().getRecords().stream()
				.map(rec -> rec.getString("Name")).collect(Collectors.toList()));
	}

	@Test
	void copyAsTextTableGivesTheSelectedCells() {
		insertAccount(TAG + " Copy 1", null);
		insertAccount(TAG + " Copy 2", null);
		SoqlDatagrid grid = query("select Id, Name from Account where Name like '" + TAG + " Copy%' order by Name");
		// the second record's Name
		grid.getGrid().setSelection(new DatagridSelection(List.of(1), List.of(1)));
		grid.copyAsTextTable();
		String copied = (String) new Clipboard(display).getContents(TextTransfer.getInstance());
		// the table wraps long values inside their cells
		String cells = copied.replaceAll("[\\s|]", "");
		assertTrue(cells.contains(TAG + "Copy2") && !cells.contains(TAG + "Copy1"), copied);
	}

	@Test
	void aValueTheOrgRejectsKeepsTheEditUnsavedWithTheOrgsError() {
		String soql = "select Id, Region__c from Account where Id = '" + insertAccount(TAG + " Rejected", null) + "'";
		SoqlDatagrid grid = query(soql);
		SfdcRecord rec = grid.getQueryState().getRecords().get(0);
		// "Mars" is not a value of the restricted picklist, so the org rejects the update.
		grid.setValue(rec, "Region__c", "Mars");
		grid.save(null, false);
		// A failed save leaves the grid dirty, and the org's error is kept on the record.
		assertTrue(grid.isDirty());
		assertEquals(List.of("INVALID_OR_NULL_FOR_RESTRICTED_PICKLIST - Region: bad value for restricted picklist field: Mars"),
				rec.getErrors());
		// A fresh query shows the org still holds no Region__c value for the record.
		assertNull(query(soql).getQueryState().getRecords().get(0).getString("Region__c"));
	}

	@Test
	void aQueryTheOrgRejectsShowsItsErrorInsteadOfRows() {
		// Uses `run` rather than `query`, because `query` fails on an execution error.
		SoqlDatagrid grid = run("select Nope__c from Account");
		assertTrue(grid.isExecutionError());
		String shown = Arrays.stream(grid.getChildren()).filter(SoqlQueryError.class::isInstance)
				.map(error -> ((StyledText) ((SoqlQueryError) error).getChildren()[0]).getText()).findFirst().orElse("");
		assertTrue(shown.contains("No such column 'Nope__c' on entity 'Account'"), shown);
	}

	@Test
	void dmlUpdateRunsAsAJobAndChangesTheMatchedRecords() {
		insertAccount(TAG + " Dml 1", null);
		insertAccount(TAG + " Dml 2", null);
		// a bind variable defined for the connection; the run is in the execution history as typed and as sent
		VariablesService.instance.addUpdateMultiple("dmlNames=" + TAG + " Dml%", conn.getName(), false);
		String script = "update Account set Description = 'Set by DML', Type = 'Customer - Channel' where Name like ${dmlNames}";
		// Both "Dml 1" and "Dml 2" match the bound pattern, so the job reports 2 successes.
		assertEquals(2, dml(script));
		// The newest history entry comes first, so index 0 is the run just made.
		ExecutionHistoryItem run = ExecutionHistoryService.INSTANCE.getHistoryItems(conn).get(0);
		// The processed script holds the variable's value quoted, e.g. `like 'QE… Dml%'`.
		assertEquals(List.of(script, script.replace("${dmlNames}", "'" + TAG + " Dml%'")), List.of(run.getText(), run.getProcessedScript()));
		assertEquals(List.of("Set by DML/Customer - Channel", "Set by DML/Customer - Channel"), query("select Description, Type from Account where Name like '"
				+ TAG + " Dml%'").getQueryState().getRecords().stream().map(rec -> rec.getString("Description") + "/" + rec.getString("Type"))
				.collect(Collectors.toList()));
	}

	@Test
	void varsAddedInBulkKeepValuesWithEqualsSigns() {
		// Add/Edit Connection Values takes one name=value a line
		VariablesService.instance.addUpdateMultiple("eq" + TAG + "=a=b\n\nnext" + TAG + "=c", conn.getName(), false);
		// The name is taken up to the first '=', so "eqTAG=a=b" keeps "a=b" as its value.
		assertEquals(List.of("a=b", "c"), List.of(VariablesService.instance.getCustomVar("eq" + TAG).getValue(conn.getName()),
				VariablesService.instance.getCustomVar("next" + TAG).getValue(conn.getName())));
		// The blank line between the two entries yields no variable with an empty name.
		assertNull(VariablesService.instance.getCustomVar(""));
	}

	@Test
	void dmlDeleteRemovesOnlyTheMatchedRecords() {
		insertAccount(TAG + " Gone", null);
		insertAccount(TAG + " Kept", null);
		// Only "Gone" matches the delete, and the count of changed records is 1.
		assertEquals(1, dml("delete from Account where Name = '" + TAG + " Gone'"));
		assertEquals(List.of(TAG + " Kept"), query("select Name from Account where Name in ('" + TAG + " Gone', '" + TAG + " Kept')")
				.getQueryState().getRecords().stream().map(rec -> rec.getString("Name")).collect(Collectors.toList()));
	}

	@Test
	void soslFindsTheRecordsPerObject() {
		insertAccount(TAG + " Sosl", null);
		SoslDatagrid sosl = new SoslDatagrid(shell, null, true);
		sosl.setNewInput(conn, "FIND {" + TAG + " Sosl} IN NAME FIELDS RETURNING Account(Id, Name), Contact(Name)");
		waitFor(() -> !sosl.isExecuting());
		assertFalse(sosl.isExecutionError());
		// The SOSL grid's first child is a tab folder, and each tab is labelled with its object
		// and row count.
		CTabFolder tabs = (CTabFolder) sosl.getChildren()[0];
		assertEquals("Account (1 Rows)", tabs.getItem(0).getText());
		assertEquals(TAG + " Sosl", ((SoqlDatagrid) tabs.getItem(0).getControl()).getQueryState().getRecords().get(0).getString("Name"));
	}

	@Test
	void resultsExportedToAnXlsxPathAreWrittenToAWorkbook(@TempDir Path dir) throws Exception {
		insertAccount(TAG + " Xlsx", null);
		SoqlDatagrid grid = query("select Name from Account where Name = '" + TAG + " Xlsx'");
		Path file = dir.resolve("accounts.xlsx");
		// The export is set up for xlsx output to a file, over the grid's query state.
		SoqlDatagridExportAction action = new SoqlDatagridExportAction(conn, "Account", "Export", grid.getQueryState(), null, "xlsx", "file", false);
		// the step the action takes with the path the save dialog returns
		Method writeToExcel = SoqlDatagridExportAction.class.getDeclaredMethod("writeToExcel", String.class);
		writeToExcel.setAccessible(true);
		writeToExcel.invoke(action, file.toString());
		try (XSSFWorkbook book = new XSSFWorkbook(file.toFile())) {
			// The record's Name is read from the second row of the sheet named after the object.
			assertEquals(TAG + " Xlsx", book.getSheet("Account").getRow(1).getCell(0).getStringCellValue());
		}
	}

	private static String insertAccount(String name, String parentId) {
		SfdcRecord rec = new SfdcRecord().setNew(true).setField("Name", name);
		if (parentId != null) {
			rec.setField("ParentId", parentId);
		}
		// network calls stay off the UI thread, as in the program's jobs
		offUi(() -> conn.insertRecords(new SfdcRecordSet(conn.getSobject("Account", null), List.of(rec)), new NullProgressMonitor()));
		assertFalse(rec.isErrored(), String.valueOf(rec.getErrors()));
		// The id is filled in by the insert and used by callers as ParentId or in a where clause.
		return rec.getId();
	}

	/**
	 * Runs the script as the editor's Execute does (on the UI thread) and waits for its DML job;
	 * gives the count of records it changed.
	 */
	private static int dml(String script) {
		// Run on the test thread, as Execute runs it; the DML itself goes to a job that is polled
		// below.
		ScriptExecutor.instance.executeScript(null, conn, script, ScriptType.non_apex, new ScriptExecutionOptions());
		// Index 0 is taken as the job this call just started.
		DmlJob job = DmlJobsService.instance.getDmls().get(0);
		waitFor(() -> {
			// The status is refreshed on each poll, so `isFinished` reflects the job's current
			// state.
			DmlJobsService.instance.refreshStatus(job);
			return job.getStatus().isFinished();
		});
		// Any status other than completed fails the test with the job's message.
		assertEquals(RunStatus.completed, job.getStatus(), job.getMessage());
		return job.getSuccess();
	}

	/**
	 * A results grid running the SOQL as the results view does for the editor's Execute.
	 */
	private SoqlDatagrid query(String soql) {
		SoqlDatagrid grid = run(soql);
		// The SOQL is the assertion message, so a failing query shows which one it was.
		assertFalse(grid.isExecutionError(), soql);
		return grid;
	}

	private SoqlDatagrid run(String soql) {
		// Each call adds a new grid to the test's shell; every grid is disposed with the shell
		// after the test.
		SoqlDatagrid grid = new SoqlDatagrid(shell, null, true);
		grid.setNewInput(null, conn, soql, soql, SoqlQueryState.default_batchsize, new ScriptExecutionOptions());
		waitFor(() -> !grid.isExecuting());
		return grid;
	}
}
