/*
 * Integration tests for report widgets and services against a connection from OrgStandIn.connect,
 * with an Application created once so connection pickers have connections to list. Each test gets
 * a new shell. Before each test a 300 ms timer starts that records the title of any other visible
 * shell and disposes it, leaving "Progress Information" dialogs alone. After each test the
 * recorded list must be empty, so an error dialog fails the test instead of blocking it. Widget
 * tests read their grid through rows(), and byName indexes the rows into a sorted map.
 */
package com.raldefen.renrotix.internal.reports;

import static com.raldefen.renrotix.internal.connection.OrgStandIn.offUi;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.renrotix.internal.codecoveragesummary.CodeCoverageItem;
import com.raldefen.renrotix.internal.codecoveragesummary.CodeCoverageSummaryWidgetInput;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.connection.model.OrgLimitEntry;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.fielddataanalysis.FdaResultsEditorInput;
import com.raldefen.renrotix.internal.fielddataanalysis.FdaScheduledJob;
import com.raldefen.renrotix.internal.fielddataanalysis.FdaService;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaField;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.renrotix.internal.reports.emaillog.EmailLogService;
import com.raldefen.renrotix.internal.reports.emaillog.model.EmailLogEntry;
import com.raldefen.renrotix.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.renrotix.internal.reports.fields.FieldsListReport;
import com.raldefen.renrotix.internal.reports.loginhistory.LoginHistoryService;
import com.raldefen.renrotix.internal.reports.loginhistory.model.LoginHistoryEntry;
import com.raldefen.renrotix.internal.reports.objectlimits.ObjectLimitsWidget;
import com.raldefen.renrotix.internal.reports.objectlimits.model.ObjectLimitsEntry;
import com.raldefen.renrotix.internal.reports.orglimits.OrgLimistReportEditorInput;
import com.raldefen.renrotix.internal.reports.setupaudithistory.SetupAuditHistoryService;
import com.raldefen.renrotix.internal.reports.setupaudithistory.model.SetupAuditHistoryEntry;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.ui.Application;
import com.raldefen.renrotix.ui.HeadlessParts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Against the org stand-in: record counts, object limits, code coverage, login
 * history, setup audit trail, email logs, org limits and field data analysis, through their widgets and services.
 */
class ReportsIT {

	private static Connection conn;
	private final Shell shell = new Shell(Display.getDefault());
	/**
	 * Titles of the shells closed during this test. A non-empty list fails the test in closeShell.
	 */
	private final List<String> dialogs = new ArrayList<>();

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Reports Org");
		// the application as the platform creates it (connection pickers list connections only then)
		new Application();
	}

	@AfterEach
	void closeShell() {
		// Disposing the shell first also ends the timer loop, which stops once it sees the shell
		// disposed.
		shell.dispose();
		assertEquals(List.of(), dialogs);
	}

	/** Records and closes any other shell (error dialogs), so a failure shows instead of blocking. */
	@BeforeEach
	void closeDialogs() {
		// Each run schedules the next through closeDialogs. The loop lasts only as long as this
		// test's shell.
		shell.getDisplay().timerExec(300, () -> {
			if (shell.isDisposed()) {
				return;
			}
			for (Shell other : shell.getDisplay().getShells()) {
				// progress dialogs close themselves when their task ends
				if (other != shell && !other.isDisposed() && other.isVisible() && !other.getText().equals("Progress Information")) {
					dialogs.add(other.getText());
					other.dispose();
				}
			}
			closeDialogs();
		});
	}

	/** The estimate for all objects, then the accurate count of one, as the record count jobs refresh them. */
	@Test
	void recordCountsReachTheObjectSummaries() throws Exception {
		var m = new NullProgressMonitor();
		// The count is taken before the insert, then refreshed for Account alone. For example, 10
		// before gives 11 after.
		offUi(() -> conn.refreshRecordCounts(null, false, m));
		long before = conn.getCachedRecordCount("Account");
		insert("Account", List.of(new SfdcRecord().setNew(true).setField("Name", "Counted " + System.nanoTime())));
		offUi(() -> conn.refreshRecordCounts(List.of("Account"), true, m));
		assertEquals(before + 1, conn.getCachedRecordCount("Account"));
	}

	/** An object's limits as the org counts its custom fields and active validation rules. */
	@Test
	void objectLimitsShowTheObjectsUse() throws Exception {
		// Counts the fields of Budget__c whose names end in "__c", and the widget must report the
		// same number as used.
		long custom = offUi(() -> conn.getSobject("Budget__c", new NullProgressMonitor())).getFields().stream().filter(f -> f.getName().endsWith("__c")).count();
		ObjectLimitsWidget widget = new ObjectLimitsWidget(shell, conn, "Budget__c", false);
		widget.init();
		Map<String, ObjectLimitsEntry> limits = byName(this.<ObjectLimitsEntry>rows(widget), ObjectLimitsEntry::getLabel);
		assertEquals(custom, limits.get("Custom Fields").getUsed());
		// The custom field limit comes out as 500, so with 3 custom fields the remaining count
		// would be 497.
		assertEquals(500 - custom, limits.get("Custom Fields").getRemaining());
		assertEquals(1.0, limits.get("Active Validation Rules").getUsedPercentage());
	}

	/** The fields report of one object, as its editor opens it, lists that object's fields. */
	@Test
	void fieldsReportOfOneObjectListsItsFields() {
		offUi(() -> conn.getSobjects(false)); // the objects list, loaded before the report's editor opens
		FieldsListReport widget = new FieldsListReport(shell, conn, "Budget__c", false);
		// The executing indicator is looked up by class name, and the wait continues until it is
		// gone and the table has records.
		waitFor(() -> HeadlessParts.find(widget, "ExecutingWidget") == null && !HeadlessParts.find(widget, Datatable.class).isEmpty()
				&& !HeadlessParts.find(widget, Datatable.class).get(0).getAllRecords().isEmpty());
		List<SobjectField> fields = HeadlessParts.find(widget, Datatable.class).get(0).getAllRecords();
		assertTrue(fields.stream().anyMatch(f -> f.getName().equals("Amount__c")), fields.toString());
	}

	/** Coverage per class and trigger, as far as the org's test classes reach them. */
	@Test
	void codeCoverageSummaryListsClassesAndTriggers() throws Exception {
		Control widget = new CodeCoverageSummaryWidgetInput(conn).createWidget(shell);
		Map<String, CodeCoverageItem> items = byName(this.<CodeCoverageItem>rows(widget), i -> i.name);
		// The map is a TreeMap, so its keys come back sorted, and exactly these two items exist.
		assertEquals(List.of("AccountService", "BudgetTrigger"), List.copyOf(items.keySet()));
		CodeCoverageItem cls = items.get("AccountService");
		// 1 line covered and 2 not covered gives 1/(1+2), about 33.33 percent, which is the 100/3
		// checked next.
		assertEquals("Apex Class 1/2", cls.type + " " + cls.linesCovered + "/" + cls.linesNotCovered);
		assertEquals(100.0 / 3, cls.percentage, 0.001);
		assertEquals("Apex Trigger 0.0", items.get("BudgetTrigger").type + " " + items.get("BudgetTrigger").percentage);
	}

	/** The login of this connection, newest first, and a user's failed logins only. */
	@Test
	void loginHistoryListsTheLoginsOfTheSearchedUsers() throws Exception {
		var m = new NullProgressMonitor();
		// The first entry is the newest login. The last one, from Berlin, is the oldest in the
		// 30-day window.
		List<LoginHistoryEntry> admin = offUi(() -> LoginHistoryService.instance.getLoginHistory(conn, search(OrgStandIn.ADMIN, "Both"), m));
		LoginHistoryEntry last = admin.get(0);
		assertEquals(List.of("Success", "SOAP Partner", "127.0.0.1", OrgStandIn.ADMIN),
				List.of(last.getStatus(), last.getApiType(), last.getIp(), last.user.getUsername()));
		assertEquals("Berlin", admin.get(admin.size() - 1).getCity());
		// The "Failure" status keeps only the failed logins.
		List<LoginHistoryEntry> failed = offUi(() -> LoginHistoryService.instance.getLoginHistory(conn, search("jane.sales", "Failure"), m));
		assertEquals(List.of("Invalid Password"), failed.stream().map(LoginHistoryEntry::getStatus).collect(toList()));
	}

	/** The setup changes of the searched user, newest first. */
	@Test
	void setupAuditTrailListsTheChangesOfTheSearchedUser() throws Exception {
		var m = new NullProgressMonitor();
		// The audit search passes no status.
		List<SetupAuditHistoryEntry> admin = offUi(() -> SetupAuditHistoryService.instance.getSetupAuditHistory(conn, search(OrgStandIn.ADMIN, null), m));
		assertEquals(List.of("Changed profile Standard User", "Created custom field Notes (Long Text Area) on Budget"),
				admin.stream().map(SetupAuditHistoryEntry::getAction).collect(toList()));
		List<SetupAuditHistoryEntry> jane = offUi(() -> SetupAuditHistoryService.instance.getSetupAuditHistory(conn, search("jane.sales", null), m));
		// Each change is tied to the user who made it, read from the entry's user.
		assertEquals(List.of("Jane Sales: Changed list view Open Opportunities"), jane.stream().map(e -> e.user.getName() + ": " + e.getAction()).collect(toList()));
	}

	/** The org's email log files as the Email Logs widget lists them, one downloaded and read. */
	@Test
	void emailLogFilesAreListedAndRead() throws Exception {
		List<EmailLogFile> files = offUi(() -> EmailLogService.instance.getEmailLogFiles(conn, true, new NullProgressMonitor()));
		assertEquals(1, files.size());
		EmailLogFile file = files.get(0);
		// OffsetDateTime.toString leaves out the seconds when they are zero, which gives the
		// "14:05Z" form.
		assertEquals("Budget mails March/2/Ada Admin/2025-03-15T14:05Z", file.getDescription() + "/" + file.getRecordsCount() + "/"
				+ file.getRequestedBy() + "/" + file.getRequestedAt().toOffsetDateTime().toString());
		// The log content is fetched through offUi, and parsing runs on the test thread.
		List<EmailLogEntry> entries = EmailLogService.instance.parseLog(offUi(() -> EmailLogService.instance.getLogContent(conn, file.getId())));
		assertEquals(List.of("wile@acme.example Delivery Success", "nobody@gone.example Permanent Failure"),
				entries.stream().map(e -> e.getRecipient() + " " + e.getStatus()).collect(toList()));
	}

	/** The org's limits, the most used first. */
	@Test
	void orgLimitsShowTheOrgsUse() throws Exception {
		Control widget = new OrgLimistReportEditorInput(List.of(conn), true).createWidget(shell);
		List<OrgLimitEntry> limits = rows(widget);
		OrgLimitEntry api = byName(limits, OrgLimitEntry::getName).get("Daily Api Requests");
		// The API limit has a maximum of 15000, and remaining must equal 15000 minus used. The
		// used value is the message.
		assertTrue(api.getUsed() > 0 && api.getMax() == 15000 && api.getRemaining() == 15000 - api.getUsed(), String.valueOf(api.getUsed()));
		// The first row's percentage is at least the API limit's, as the most-used-first order
		// requires.
		assertTrue(limits.get(0).getUsedPercentage() >= api.getUsedPercentage());
	}

	/** A field data analysis run on the records its job matches, with the results editor's rows. */
	@Test
	void fieldDataAnalysisRunGivesEachFieldsFillAndRange() throws Exception {
		// The tag marks this run's records, and any existing Account supplies the Account__c
		// lookup.
		String tag = "FDA" + System.nanoTime(), account = offUi(() -> conn.executeSoql("select Id from Account limit 1", new NullProgressMonitor())).getRecords().get(0).getId();
		// Two amounts and one blank record give 3 analyzed, 2 populated and 1 blank, with a range
		// from 100 to 250.
		List<SfdcRecord> recs = List.of(new SfdcRecord().setField("Amount__c", 100), new SfdcRecord().setField("Amount__c", 250), new SfdcRecord());
		for (int i = 0; i < recs.size(); i++) {
			recs.get(i).setNew(true).setField("Name", tag + i).setField("Account__c", account);
		}
		insert("Budget__c", recs);
		// The SOQL suffix limits the analysis to the three records carrying this tag.
		FdaJob job = new FdaJob().setConnId(conn.getId()).setName(tag).setSobjects(List.of("Budget__c")).setFields("Name,Amount__c")
				.setSoqlSuffix("where Name like '" + tag + "%'");
		FdaService.INSTANCE.addJob(job);
		FdaRun run = FdaService.INSTANCE.startAnalysis(job);
		// Waits both for the run to record its completion and for no FdaScheduledJob to remain in
		// the job manager, where find(null) returns every job.
		waitFor(() -> run.getCompletedAt() != null && !List.of(Job.getJobManager().find(null)).stream().anyMatch(FdaScheduledJob.class::isInstance));
		assertEquals(FdaStatus.completed, run.getStatus(), run.getMessages());
		Map<String, FdaField> fields = byName(rows(new FdaResultsEditorInput(run).createWidget(shell)), FdaField::getFieldName);
		FdaField amount = fields.get("Amount__c"), name = fields.get("Name");
		assertEquals("3/2/1 100.0-250.0", amount.getAnalyzedCount() + "/" + amount.getPopulatedCount() + "/" + amount.getBlankCount() + " "
				+ amount.getMinValue() + "-" + amount.getMaxValue());
		// Every inserted record has a Name, so all three are populated.
		assertEquals(3, name.getPopulatedCount());
	}

	/** Each object's own fields are deep-analyzed while another object's query is built on another thread. */
	@Test
	void fieldDataAnalysisDeepAnalyzesAnObjectsOwnFieldsWhileAnotherIsBuiltOnAnotherThread() throws Exception {
		var m = new NullProgressMonitor();
		SobjectDetails budget = offUi(() -> conn.getSobject("Budget__c", m)), account = offUi(() -> conn.getSobject("Account", m));
		FdaJob job = new FdaJob().setConnId(conn.getId()).setName("FDA threads").setSobjects(List.of("Budget__c", "Account"))
				.setFields("Amount__c,Industry").setDeepAnalyzeFields("all");
		FdaScheduledJob fda = new FdaScheduledJob(job, new FdaRun());
		// buildSoql, analyze and result are private, so they are reached by reflection and made
		// accessible.
		Method buildSoql = FdaScheduledJob.class.getDeclaredMethod("buildSoql", SobjectDetails.class);
		Method analyze = FdaScheduledJob.class.getDeclaredMethod("analyze", SobjectDetails.class, Map.class);
		Field result = FdaScheduledJob.class.getDeclaredField("result");
		buildSoql.setAccessible(true);
		analyze.setAccessible(true);
		result.setAccessible(true);
		// Budget's query is built on the test thread, then Account's on another thread. get()
		// waits for it and rethrows any failure before Budget is analyzed.
		buildSoql.invoke(fda, budget);
		Executors.newSingleThreadExecutor().submit(() -> buildSoql.invoke(fda, account)).get();
		// A mutable map standing for one fetched Budget record with Amount__c equal to 100.
		analyze.invoke(fda, budget, new HashMap<>(Map.of("Amount__c", 100)));
		FdaField amount = ((FdaResult) result.get(fda)).getFields().get(0);
		// Amount__c belongs to Budget, so it is deep-analyzed, and the single value seen gives a
		// distinct count of 1.
		assertEquals("Amount__c true 1", amount.getFieldName() + " " + amount.isDeepAnalyzed() + " " + amount.getDistinctCount());
	}

	/** A user search that matches nobody gives no login history and no setup changes. */
	@Test
	void reportsOfAUserSearchThatMatchesNobodyAreEmpty() throws Exception {
		var m = new NullProgressMonitor();
		// A username that matches no user gives empty lists and no error.
		assertEquals(List.of(), offUi(() -> LoginHistoryService.instance.getLoginHistory(conn, search("nobody.here", "Both"), m)));
		assertEquals(List.of(), offUi(() -> SetupAuditHistoryService.instance.getSetupAuditHistory(conn, search("nobody.here", null), m)));
	}

	/**
	 * The search covers the last 30 days. The status passes through unchanged, and null means no
	 * status filter.
	 */
	private static UserSearchCriteriaReq search(String username, String status) {
		UserSearchCriteriaReq req = new UserSearchCriteriaReq();
		req.userUsername = username;
		req.status = status;
		req.timeStart = ZonedDateTime.now().minusDays(30);
		return req;
	}

	private static <T> Map<String, T> byName(List<T> rows, Function<T, String> name) {
		// A TreeMap keeps the keys sorted, and when two rows share a name the first one is kept.
		return rows.stream().collect(Collectors.toMap(name, r -> r, (a, b) -> a, java.util.TreeMap::new));
	}

	private static void insert(String object, List<SfdcRecord> recs) {
		// The describe and the insert share one monitor inside a single offUi call.
		offUi(() -> {
			var m = new NullProgressMonitor();
			conn.insertRecords(new SfdcRecordSet(conn.getSobject(object, m), recs), m);
		});
	}

	/** The rows of the widget's grid once its refresh has filled it. */
	@SuppressWarnings("unchecked")
	private <T> List<T> rows(Control widget) {
		// Waits until the executing indicator is gone and the grid has rows, so a grid that stays
		// empty never satisfies the wait. The grid is found by class name.
		waitFor(() -> {
			DatatableGrid<T> grid = (DatatableGrid<T>) HeadlessParts.find(widget, "DatatableGrid");
			return HeadlessParts.find(widget, "ExecutingWidget") == null && grid.getInput() != null && !grid.getInput().isEmpty();
		});
		// The grid is looked up again after the wait, and its input is returned.
		return ((DatatableGrid<T>) HeadlessParts.find(widget, "DatatableGrid")).getInput();
	}
}
