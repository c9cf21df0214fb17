/*
 * Integration tests that start dataloads through DataloadService against a connection from
 * OrgStandIn, and a Google account from GoogleStandIn. They check the results by querying that
 * same connection, and by reading the status and output files that the service reports for a run.
 * The connection and the temporary directory are static, so all tests share them. For that reason
 * each test builds a tag from System.nanoTime and uses it in its file names and Account names,
 * which keeps one test's records out of another's queries. run() adds and starts a dataload, polls
 * until its run is finished, and asserts the expected final status. insert and export build the
 * steps.
 */
package com.raldefen.dataloader;

import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.GsheetStreamWriter;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.dataaccounts.GoogleStandIn;
import com.raldefen.renrotix.internal.dataaccounts.RenrotixGauthService;
import com.raldefen.renrotix.internal.dataload.DataloadRunStatusMonitorJob;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Salesforce dataloads started through DataloadService (DataloadRunner gathers the
 * connection's session and the Google account's credential into the data sources, DataloaderApp runs
 * the steps) against the org stand-in, with files and Google Sheets (the Google stand-in) as sources.
 */
class SalesforceDataloadIT {

	@TempDir
	static Path dir;
	/**
	 * Connected once in connect() and used by every test: as the steps' sfdc url, and for the SOQL
	 * checks in query().
	 */
	static Connection conn;

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Dataload Org");
	}

	@Test
	void insertFromCsvCreatesMappedRecordsInTheOrg() throws Exception {
		String tag = "DL" + System.nanoTime();
		// The middle row has a blank Company, so one of the three inserts fails. The whole run is
		// therefore expected to end as completed_with_errors rather than completed.
		DataloadRun run = run(RunStatus.completed_with_errors, insert(tag, "Company,Town\n" + tag + " One,Oslo\n,Lima\n" + tag + " Two,Rome\n", "BillingCity"));

		ProcessingStats stats = run.getDataload().getSteps().get(0).getStats();
		assertEquals(List.of(2, 1), List.of(stats.getSuccess(), stats.getErrors()));
		// The status file comes from the service rather than from a known path, so the test
		// follows wherever the run placed it.
		List<String> status = Files.readAllLines(Path.of(DataloadService.INSTANCE.getStatusFiles(run).get(0)));
		assertEquals("renrotix_status,renrotix_processed_at,renrotix_errors,id", status.get(0));
		// the row without a Name is refused by the org, with its error in the status row
		assertTrue(status.get(2).startsWith("error,") && status.get(2).contains("Name"), status.toString());
		// Index 3 is the id column of the header checked above. The ids stay in file order, One
		// then Two, which matches the query's ORDER BY Name.
		List<String> ids = status.stream().skip(1).filter(line -> line.startsWith("inserted,"))
				.map(line -> line.split(",")[3]).collect(Collectors.toList());
		assertEquals(ids, query("SELECT Id FROM Account WHERE Name LIKE '" + tag + "%' ORDER BY Name", "Id"));
		assertEquals(List.of("Oslo", "Rome"), query("SELECT BillingCity FROM Account WHERE Name LIKE '" + tag + "%' ORDER BY Name", "BillingCity"));
	}

	@Test
	void exportSoqlWritesTheOrgsRecordsToCsv() throws Exception {
		String tag = "EX" + System.nanoTime();
		Path csv = dir.resolve(tag + ".csv");

		// The insert adds B before A. The export orders by Name, so A, whose blank Town gives an
		// empty BillingCity, comes first in the CSV.
		DataloadRun run = run(RunStatus.completed, insert(tag, "Company,Town\n" + tag + " B,Rome\n" + tag + " A,\n", "BillingCity"),
				export(tag, new StepSource().setUrl("file://" + csv)));

		assertTrue(DataloadService.INSTANCE.getOutputFiles(run).contains(csv.toString()), run.toString());
		assertEquals(List.of("Name,BillingCity", tag + " A,", tag + " B,Rome"), Files.readAllLines(csv));
	}

	@Test
	void exportByValuesFileQueriesTheRowsAfterAChunkOfBlankValues() throws Exception {
		String tag = "BV" + System.nanoTime();
		Path values = dir.resolve(tag + "-values.csv");
		// The first value row has a blank Company. With values_per_query 1 that blank forms a
		// chunk of its own, and the export must go on to the next chunk instead of stopping.
		Files.writeString(values, "Company,Note\n,blank\n" + tag + " B,b\n");
		Path csv = dir.resolve(tag + ".csv");
		DataloadStep export = export(tag, new StepSource().setUrl("file://" + csv));
		// ${Company} is filled from the values file's Company column, so only the names listed
		// there are queried.
		export.getInput().setString("soql", "SELECT Name, BillingCity FROM Account WHERE Name IN (${Company})")
				.setString("values_input_file", values.toString()).setInt("values_per_query", 1);

		run(RunStatus.completed, insert(tag, "Company,Town\n" + tag + " A,Oslo\n" + tag + " B,Rome\n", "BillingCity"), export);

		// A is inserted but not listed in the values file, so only B is expected in the output.
		assertEquals(List.of("Name,BillingCity", tag + " B,Rome"), Files.readAllLines(csv));
	}

	@Test
	void bulkApiUpsertMatchesOnExternalIdAndRecordsItsJob() throws Exception {
		String tag = "UP" + System.nanoTime();
		Path in = dir.resolve(tag + ".csv");
		// Key -1 matches the Account that step 1 inserts, so it should update that record. Key -2
		// matches nothing, so it should insert.
		Files.writeString(in, "Company,Key\n" + tag + " Renamed," + tag + "-1\n" + tag + " New," + tag + "-2\n");
		StepSource out = new StepSource().setUrl("sfdc:" + conn.getName()).setString("sobject", "Account")
				.setString("write_api_type", "bulk").setString("upsert_field", "External_Id__c");
		DataloadStep upsert = new DataloadStep().setType(DataloadType.upsert).setName("Step 2").setActive(true)
				.setInput(new StepSource().setUrl("file://" + in)).setOutput(out).setMapping(new DataloadMapping()
						.addEntry(new DataloadMappingEntry().setInput_field("Company").setOutput_field("Name"))
						.addEntry(new DataloadMappingEntry().setInput_field("Key").setOutput_field("External_Id__c")));
		DataloadStep first = insert(tag, "Company,Key\n" + tag + " Old," + tag + "-1\n", "External_Id__c");

		DataloadRun run = run(RunStatus.completed, first, upsert);

		// Only the upsert uses the bulk API, so exactly one bulk job id is expected. The SOAP
		// insert adds none.
		assertEquals(1, DataloadService.INSTANCE.getBulkJobIds(run).size(), run.toString());
		// get(1) picks the status file of the second step, the upsert.
		List<String> status = Files.readAllLines(Path.of(DataloadService.INSTANCE.getStatusFiles(run).get(1)));
		assertEquals(List.of("updated", "inserted"), status.stream().skip(1).map(line -> line.split(",")[0]).collect(Collectors.toList()));
		// Ordering by External_Id__c puts -1 before -2, which lines up with the order of the
		// status rows.
		assertEquals(List.of(tag + " Renamed", tag + " New"),
				query("SELECT Name FROM Account WHERE Name LIKE '" + tag + "%' ORDER BY External_Id__c", "Name"));
	}

	/**
	 * An insert from a Google Sheet, its source as the step editor saves it (the Google
	 * account in the url, the sheet's url and tab); the rows' status goes back into the sheet.
	 */
	@Test
	void insertFromAGoogleSheetCreatesItsRowsAndWritesTheirStatusBack() throws Exception {
		String tag = "GS" + System.nanoTime();
		DataAccount google = GoogleStandIn.account();
		GoogleCreds creds = RenrotixGauthService.instance.getCredentials(google);
		String url = GsheetUtils.createGsheet(creds, tag);
		// Writes the header Company,Town and two data rows into the Accounts tab, the sheet the
		// step will read.
		try (GsheetStreamWriter sheet = new GsheetStreamWriter(creds, url, "Accounts", List.of(new Field("Company"), new Field("Town")), false)) {
			sheet.write(new Record().set("Company", tag + " One").set("Town", "Oslo"));
			sheet.write(new Record().set("Company", tag + " Two").set("Town", "Rome"));
		}
		StepSource in = new StepSource().setUrl("gsheet:" + google.getName()).setString("gsheet_url", url).setString("gsheet_sheet_name", "Accounts");

		run(RunStatus.completed, insert(in, new String[] { "Company", "Town" }, "BillingCity"));

		List<Object> ids = query("SELECT Id FROM Account WHERE Name LIKE '" + tag + "%' ORDER BY Name", "Id");
		assertEquals(List.of("Oslo", "Rome"), query("SELECT BillingCity FROM Account WHERE Name LIKE '" + tag + "%' ORDER BY Name", "BillingCity"));
		List<List<Object>> rows = GoogleStandIn.values(url, "Accounts");
		// The three status columns and Id are expected in front of the sheet's original columns.
		// The row check below therefore reads indexes 0, 3 and 4.
		assertEquals(List.of("renrotix_status", "renrotix_processed_at", "renrotix_errors", "Id", "Company", "Town"), rows.get(0));
		assertEquals(List.of(List.of("inserted", ids.get(0), tag + " One"), List.of("inserted", ids.get(1), tag + " Two")),
				rows.stream().skip(1).map(row -> List.of(row.get(0), row.get(3), row.get(4))).collect(Collectors.toList()));
	}

	/** An Export SOQL step to a Google Sheet; a blank sheet url, as the step editor saves it, makes a new spreadsheet. */
	@Test
	void exportSoqlWritesTheOrgsRecordsToANewGoogleSheet() throws Exception {
		String tag = "GE" + System.nanoTime();
		// A blank gsheet_url makes the run create a new spreadsheet, titled by gsheet_sheet_title.
		StepSource sheet = new StepSource().setUrl("gsheet:" + GoogleStandIn.account().getName()).setString("gsheet_url", "")
				.setString("gsheet_sheet_title", tag).setString("gsheet_sheet_name", "Accounts");

		DataloadRun run = run(RunStatus.completed, insert(tag, "Company,Town\n" + tag + " B,Rome\n" + tag + " A,Oslo\n", "BillingCity"), export(tag, sheet));

		// The new spreadsheet's url is found among the run's output files by its Google Docs
		// prefix.
		String url = DataloadService.INSTANCE.getOutputFiles(run).stream().filter(f -> f.startsWith("https://docs.google.com/")).findFirst().orElseThrow();
		assertEquals(List.of(List.of("Name", "BillingCity"), List.of(tag + " A", "Oslo"), List.of(tag + " B", "Rome")), GoogleStandIn.values(url, "Accounts"));
	}

	/** A later step writing into a connection marked Readonly stops the run before any step writes. */
	@Test
	void runIsRefusedWhenALaterStepWritesIntoAReadonlyConnection() throws Exception {
		String tag = "RO" + System.nanoTime();
		Connection readonly = ConnectionService.INSTANCE.addConnection(
				new ConnectionConfig().setName("Readonly Org").setUsername(OrgStandIn.ADMIN).setOrgType(OrgType.production));
		ConnectionService.INSTANCE.setPassword(readonly, OrgStandIn.ADMIN_PASSWORD);
		OrgStandIn.login(readonly);
		// The connection must be logged in before it is marked readonly, so the check runs against
		// a live connection.
		ConnectionService.INSTANCE.setReadonly(readonly);
		DataloadStep second = insert(tag + "-2", "Company,Town\n" + tag + " Two,Rome\n", "BillingCity").setName("Step 2");
		second.getOutput().setUrl("sfdc:" + readonly.getName());
		Dataload dataload = new Dataload().setName("SF Dataload " + tag)
				.addStep(insert(tag, "Company,Town\n" + tag + " One,Oslo\n", "BillingCity")).addStep(second);
		DataloadService.INSTANCE.addNew(dataload);

		// The refusal comes from startDataload itself, as an exception, not as a run that ends in
		// error.
		BusinessException e = assertThrows(BusinessException.class, () -> DataloadService.INSTANCE.startDataload(dataload, false, false, true, null));
		assertTrue(e.getMessage().contains("[Readonly Org] is marked as Readonly"), e.getMessage());
		// Not even step 1's record exists, which shows the check covered every step before any of
		// them wrote.
		assertEquals(List.of(), query("SELECT Id FROM Account WHERE Name LIKE '" + tag + "%'", "Id"));
	}

	/** Renaming a connection reaches every dataload, also past one whose step has no input yet (as Delete All leaves it). */
	@Test
	void renamingAConnectionRenamesItInEveryDataload() throws Exception {
		String tag = "RN" + System.nanoTime();
		// This dataload's only step has no input source, and the rename must pass over it without
		// failing.
		DataloadService.INSTANCE.addNew(new Dataload().setName("Blank " + tag).addStep(new DataloadStep().setType(DataloadType.export)));
		DataloadService.INSTANCE.addNew(new Dataload().setName("Export " + tag).addStep(new DataloadStep().setType(DataloadType.export)
				.setName("Step 1").setInput(new StepSource().setUrl("sfdc:Old " + tag))));

		DataloadService.INSTANCE.renameConnection("Old " + tag, "New " + tag);

		// Only the dataload whose step had the old url is checked. Its sfdc url should now carry
		// the new name.
		assertEquals("sfdc:New " + tag, DataloadService.INSTANCE.getDataloadByName("Export " + tag).getSteps().get(0).getInput().getUrl());
	}

	/** An Export SOQL step of the Names and BillingCities of the Accounts named tag... */
	private DataloadStep export(String tag, StepSource output) {
		// The SOQL sorts by Name, so the expected outputs list the tagged Accounts alphabetically.
		StepSource soql = new StepSource().setUrl("sfdc:" + conn.getName())
				.setString("soql", "SELECT Name, BillingCity FROM Account WHERE Name LIKE '" + tag + "%' ORDER BY Name");
		return new DataloadStep().setType(DataloadType.export).setName("Step 2").setActive(true).setInput(soql).setOutput(output);
	}

	/** An insert of Accounts (SOAP partner, the default) from a CSV whose first column maps to Name, its second to field2. */
	private DataloadStep insert(String tag, String csv, String field2) throws Exception {
		Path in = dir.resolve(tag + "-in.csv");
		Files.writeString(in, csv);
		// The column names are taken from the CSV's first line, so a mapping always matches its
		// file's header.
		return insert(new StepSource().setUrl("file://" + in), csv.substring(0, csv.indexOf('\n')).split(","), field2);
	}

	/**
	 * The first column always maps to Name. The second maps to field2, which lets a test choose,
	 * for example, BillingCity or External_Id__c.
	 */
	private DataloadStep insert(StepSource in, String[] columns, String field2) {
		return new DataloadStep().setType(DataloadType.insert).setName("Step 1").setActive(true)
				.setInput(in)
				.setOutput(new StepSource().setUrl("sfdc:" + conn.getName()).setString("sobject", "Account"))
				.setMapping(new DataloadMapping()
						.addEntry(new DataloadMappingEntry().setInput_field(columns[0]).setOutput_field("Name"))
						.addEntry(new DataloadMappingEntry().setInput_field(columns[1]).setOutput_field(field2)));
	}

	private List<Object> query(String soql, String field) {
		// Returns the given field's value for each record, in the order the query returns them.
		return conn.executeSoql(soql, new NullProgressMonitor()).getRecords().stream().map(r -> r.getValue(field))
				.collect(Collectors.toList());
	}

	/** The run monitor goes on watching a run file the loader is still writing (empty) until the run it reads is finished. */
	@Test
	void runMonitorWatchesAnEmptyRunFileUntilItsRunIsFinished() throws Exception {
		DataloadRunStatusMonitorJob monitor = new DataloadRunStatusMonitorJob();
		// An empty file stands for a run file the loader has created but not yet written.
		File file = Files.writeString(dir.resolve("watched-run.json"), "").toFile();
		DataloadRun run = new DataloadRun().setId("watched").setDataload(new Dataload().setName("Watched"));
		monitor.monitor(run.getDataload(), run, file.getPath());
		monitor.schedule();
		// Sleeping for more than one check interval makes sure the monitor has read the empty file
		// at least once.
		Thread.sleep(3000); // the monitor checks every 2 seconds while it watches a run
		assertTrue(monitor.getRunFiles().containsKey(file.getPath()), "stopped watching a run still being written");
		// Saving a completed run into the watched file should make the monitor drop it from
		// getRunFiles.
		WorkspaceManager.INSTANCE.saveObject(file, run.setStatus(RunStatus.completed));
		waitFor(() -> monitor.getRunFiles().isEmpty());
		// Cancelling stops the scheduled job, so it does not go on running after the test.
		monitor.cancel();
	}

	/** Adds and starts the dataload through DataloadService as scheduled runs do (no confirmation prompt), then waits for its run to end. */
	private DataloadRun run(RunStatus expected, DataloadStep... steps) throws Exception {
		// The nanoTime in the name keeps each dataload separate from the others added during the
		// same test run.
		Dataload dataload = new Dataload().setName("SF Dataload " + System.nanoTime());
		for (DataloadStep step : steps) {
			dataload.addStep(step);
		}
		DataloadService.INSTANCE.addNew(dataload);
		DataloadService.INSTANCE.startDataload(dataload, false, false, true, null);
		AtomicReference<DataloadRun> run = new AtomicReference<>();
		waitFor(() -> {
			// The dataload was just added, so its first run is the one that was just started.
			// Until that run appears, the value stays null and polling continues.
			run.set(DataloadService.INSTANCE.getDataloadRuns(dataload).stream().findFirst().orElse(null));
			return run.get() != null && run.get().getStatus().isFinished();
		});
		// On failure, the run's message and stack trace are shown with the wrong status.
		assertEquals(expected, run.get().getStatus(), run.get().getMessage() + "\n" + run.get().getStacktraceString());
		return run.get();
	}
}
