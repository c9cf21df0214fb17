package com.raldefen.renrotix.internal.scheduledjobs;

import static com.raldefen.renrotix.internal.connection.ConnectionToolsIT.answer;
import static com.raldefen.renrotix.internal.connection.ConnectionToolsIT.click;
import static com.raldefen.renrotix.internal.connection.ConnectionToolsIT.http;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.internal.connection.OrgStandIn.offUi;
import static com.raldefen.renrotix.ui.HeadlessParts.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.LoginHandler;
import com.raldefen.renrotix.internal.connection.OrgStandIn;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.miscutilities.InvalidateSessionsWidget;
import com.raldefen.renrotix.internal.reportsmgmt.ReportMgmtWidget;
import com.raldefen.renrotix.internal.reportsmgmt.model.ReportRecord;
import com.raldefen.renrotix.internal.scheduledjobs.model.ApexDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.DataloadDetails;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTaskType;
import com.raldefen.renrotix.ui.Application;

import java.io.File;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against the org stand-in: invalidating sessions, the Apex Looper, scheduled jobs
 * and the reports folder tree, through their widgets and services (one connection only: connection pickers
 * choosing among several ask the workbench's selection).
 */
class OrgJobsIT {

	/**
	 * Every widget and every Apex or dataload task refers to this connection, either directly or
	 * by its name.
	 */
	static Connection conn;
	static Shell shell;

	@BeforeAll
	static void connect() throws Exception {
		conn = OrgStandIn.connect("Jobs Org");
		new Application();
		// This shell, on the default display, is the parent of each widget made below; each test
		// disposes its own widget, but the shell stays until stop.
		shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		// startScheduler runs in one test only, so the service is closed once here after all tests
		// rather than after that test.
		ScheduledJobService.instance.close();
	}

	/** Misc Utilities' Invalidate Sessions ends another session of the org, and only that one. */
	@Test
	void invalidateSessionsEndsTheGivenSession() throws Exception {
		// A second admin login gives a session other than conn's, so the test can show that only
		// the named session ends.
		String other = offUi(() -> new LoginHandler().loginCredentials("other", OrgStandIn.ADMIN, OrgStandIn.ADMIN_PASSWORD,
				OrgType.production, null)).getSessionId();
		// The limits endpoint acts as a probe: it answers 200 while the session is valid and 401
		// once it has been invalidated.
		String url = conn.getSfdcSession().getServerUrl() + "/services/data/v60.0/limits";
		assertEquals(200, http(url, other).statusCode());
		InvalidateSessionsWidget widget = new InvalidateSessionsWidget(shell, conn);
		find(widget, StyledText.class).get(0).setText(other);
		// The answer is registered before the click so the dialog is caught when it opens; it
		// presses Close, and the future yields the text the dialog showed.
		CompletableFuture<String> shown = answer("Sessions Invalidated", s -> { }, "Close");
		click(widget, "Invalidate");
		assertTrue(shown.join().contains("Specified sessions have been invalidated"));
		assertEquals(401, http(url, other).statusCode());
		// conn's own session still getting 200 shows that only the other session was ended.
		assertEquals(200, http(url, conn.getSfdcSession().getSessionId()).statusCode());
		widget.dispose();
	}

	/**
	 * A one-time job added to the running scheduler runs its dataload and Apex tasks in order in
	 * the org, waiting for the dataload's run to end, keeps the debug log, and ends as errored at a task that
	 * does not compile.
	 */
	@Test
	void scheduledJobRunsItsTasksInOrder() throws Exception {
		// The nanoTime tag makes the job, dataload and CSV names unique, and lets the log check
		// find this run's own debug line.
		String tag = "SJ" + System.nanoTime();
		// Two seconds ahead leaves time to start the scheduler and add the job before its one-time
		// moment passes.
		ScheduledJob job = new ScheduledJob().setName(tag).setScheduleType(ScheduleType.one_time).setOneTimeAt(ZonedDateTime.now().plusSeconds(2));
		job.getTasks().add(dataloadTask(tag));
		// This script has an extra closing brace, so it fails to compile; it is added before the
		// order-1 task, yet the test expects it to run last, so tasks run by their order values
		// and not by insertion order.
		job.getTasks().add(apexTask(2, "if (true) { System.debug('x'); }}", false));
		job.getTasks().add(apexTask(1, "System.debug('" + tag + "');", true));
		ScheduledJobService.instance.startScheduler();
		ScheduledJobService.instance.addJob(job);
		// getRuns can be empty at first, so the wait checks that a run exists before it reads that
		// run's status.
		waitFor(() -> !ScheduledJobService.instance.getRuns(job).isEmpty() && ScheduledJobService.instance.getRuns(job).get(0).getStatus().isFinished());
		ScheduledRun run = ScheduledJobService.instance.getRuns(job).get(0);
		assertEquals(RunStatus.error, run.getStatus());
		// Expected sequence: the order-0 dataload completes, the order-1 Apex completes, and the
		// order-2 Apex errors, which also ends the run as error.
		assertEquals(List.of(RunStatus.completed, RunStatus.completed, RunStatus.error), run.getTaskRuns().stream().map(t -> t.getStatus()).toList());
		assertEquals("Apex Compilation Errored. Unexpected token '}'.", run.getTaskRuns().get(2).getDetails());
		// Only the order-1 task asks to save its debug log, so the apex-debug.log among the run's
		// output files comes from that task.
		File log = ScheduledJobService.instance.getRunOutputFiles(run).stream().filter(f -> f.getName().equals("apex-debug.log")).findFirst().orElseThrow();
		assertTrue(read(log).contains("Execute Anonymous: System.debug('" + tag + "');"));
	}

	/** Deleting a job's finished run while another of its runs is processing keeps that live run as it is. */
	@Test
	void deletingFinishedRunsKeepsTheRunInProgress() {
		// The job has no start time and is never added to the scheduler; its runs are made
		// directly through the content service, so nothing executes them.
		ScheduledJob job = new ScheduledJob().setName("SJ" + System.nanoTime()).setScheduleType(ScheduleType.one_time);
		ScheduledJobContentService.instance.addJob(job);
		ScheduledRun done = ScheduledJobContentService.instance.createRun(job);
		done.setStatus(RunStatus.completed);
		// The finished run is saved as completed, while live is left at the status it was created
		// with.
		ScheduledJobContentService.instance.updateRun(done);
		ScheduledRun live = ScheduledJobContentService.instance.createRun(job);
		ScheduledJobService.instance.deleteRuns(List.of(done));
		List<ScheduledRun> runs = ScheduledJobService.instance.getRuns(job);
		assertEquals(1, runs.size());
		// assertSame checks that the service hands back the same run object, not a reloaded copy.
		assertSame(live, runs.get(0));
		assertEquals(RunStatus.processing, runs.get(0).getStatus());
	}

	/** The reports management tree lists the org's report folders, and a folder's reports as it is expanded. */
	@Test
	void reportsTreeListsFoldersAndTheirReports() {
		ReportMgmtWidget widget = new ReportMgmtWidget(shell, conn);
		Datatable<SfdcRecord> grid = find(widget, Datatable.class).get(0);
		// The widget fills its grid in the background, so the test waits until some folders
		// appear.
		waitFor(() -> grid.getAllRecords() != null && !grid.getAllRecords().isEmpty());
		// The grid holds SfdcRecord, so the seeded "Sales Reports" row is cast to FolderRecord.
		FolderRecord folder = (FolderRecord) grid.getAllRecords().stream().filter(r -> "Sales Reports".equals(r.getName())).findFirst().orElseThrow();
		assertTrue(folder.isRootFolder());
		grid.expand(folder);
		// Expanding only starts fetching the folder's reports; isReportsRetrieved turns true when
		// the fetch has ended.
		waitFor(folder::isReportsRetrieved);
		ReportRecord report = (ReportRecord) folder.getChildren().get(0);
		// Name, format and description are compared as one list, so a failure shows all three
		// values.
		assertEquals(List.of("Open Opportunities", "Tabular", "Opportunities not yet closed"),
				List.of(report.getName(), report.getFormat(), report.getString("Description")));
		widget.dispose();
	}

	/** Asking for reports unused for longer than any of them has existed leaves the expanded folder empty. */
	@Test
	void reportsTreeHidesReportsUsedWithinTheUnusedDays() {
		ReportMgmtWidget widget = new ReportMgmtWidget(shell, conn);
		Datatable<SfdcRecord> grid = find(widget, Datatable.class).get(0);
		waitFor(() -> grid.getAllRecords() != null && !grid.getAllRecords().isEmpty());
		FolderRecord folder = (FolderRecord) grid.getAllRecords().stream().filter(r -> "Sales Reports".equals(r.getName())).findFirst().orElseThrow();
		grid.expand(folder);
		waitFor(folder::isReportsRetrieved);
		// the first expand only starts the fetch; the second shows the reports
		grid.expand(folder);
		// The folder's tree item is found by identity of its data with the folder record.
		TreeItem item = List.of(find(widget, Tree.class).get(0).getItems()).stream().filter(i -> i.getData() == folder).findFirst().orElseThrow();
		assertTrue(item.getItem(0).getData() instanceof ReportRecord);

		// The filter box is found by its hint text; 100000 days is longer than any report has
		// existed, so every report is hidden and the item loses all its children.
		find(widget, Text.class).stream().filter(t -> "Not used in days".equals(t.getMessage())).findFirst().orElseThrow().setText("100000");
		waitFor(() -> item.getItemCount() == 0);
		widget.dispose();
	}

	/** A dataload exporting the seeded Accounts to a CSV file, as the task's first step. */
	private static ScheduledTask dataloadTask(String tag) throws Exception {
		File csv = File.createTempFile(tag, ".csv");
		// The export step reads Account names from the connection through an sfdc: URL that
		// carries the connection's name.
		Dataload dataload = new Dataload().setName(tag).addStep(new DataloadStep().setType(DataloadType.export).setName("Step 1")
				.setActive(true).setInput(new StepSource().setUrl("sfdc:" + conn.getName()).setString("soql", "SELECT Name FROM Account"))
				.setOutput(new StepSource().setUrl("file://" + csv)));
		// Saving through DataloadService gives the dataload the id that the task details refer to.
		DataloadService.INSTANCE.addNew(dataload);
		// Order 0 makes the dataload the first task; its details hold only the dataload id, as
		// JSON.
		return new ScheduledTask().setType(ScheduledTaskType.dataload).setOrder(0)
				.setDetails(JsonMapper.INSTANCE.toJson(new DataloadDetails().setDataloadId(dataload.getId())));
	}

	private static ScheduledTask apexTask(int order, String apex, boolean saveLog) {
		// The Apex details name the connection, the script and whether to keep the debug log,
		// serialised to JSON as the task's details.
		return new ScheduledTask().setType(ScheduledTaskType.apex).setOrder(order).setDetails(JsonMapper.INSTANCE.toJson(
				new ApexDetails().setConnectionName(conn.getName()).setApexScript(apex).setSaveDebugLog(saveLog)));
	}

	private static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			// A failed read is rethrown unchecked, so callers need not declare the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
