/*
 * Opens the widgeted editor on each kind of editor input, built the way the program builds it, and
 * checks that the matching widget appears with no error and no dialog. One connection is created
 * per class in the shared temp workspace by HeadlessParts.start and released by stop, and each
 * test gets a fresh FillLayout shell. The open method calls init and then createPartControl into
 * that shell. closeDialogs keeps a repeating timer that records and disposes any new shell, and
 * flushEvents pumps the display for a second so that work queued on opening runs before the
 * dialogs list is checked. The remaining tests cover saved Misc Utilities settings, the title
 * callback, deployment titles, a wrong input type, and the equality rules that decide whether
 * opening a tool again reuses its editor.
 */
package com.raldefen.renrotix.ui.editor.widgeted;

import static com.raldefen.renrotix.ui.HeadlessParts.describe;
import static com.raldefen.renrotix.ui.HeadlessParts.find;
import static com.raldefen.renrotix.ui.HeadlessParts.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConfig;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.renrotix.internal.actionstoggler.ActionsTogglerInput;
import com.raldefen.renrotix.internal.bulkassigner.BulkAssignerInput;
import com.raldefen.renrotix.internal.codecoveragesummary.CodeCoverageSummaryWidgetInput;
import com.raldefen.renrotix.internal.comparedata.CompareDataInput;
import com.raldefen.renrotix.internal.comparefields.CompareFieldsEditorInput;
import com.raldefen.renrotix.internal.comparepagelayouts.ComparePageLayoutsEditorInput;
import com.raldefen.renrotix.internal.compareprosets.ProsetSecurityInput;
import com.raldefen.renrotix.internal.compareusers.CompareUsersInput;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy.DataCopyStatusWidgetInput;
import com.raldefen.renrotix.internal.deployments.DeploymentDetailsViewerInput;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.fielddataanalysis.FdaResultsEditorInput;
import com.raldefen.renrotix.internal.fielddataanalysis.FdaService;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaField;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.internal.formula.FormulaPlaygroundWidgetInput;
import com.raldefen.renrotix.internal.globalsearch.GlobalSearchInput;
import com.raldefen.renrotix.internal.listviewmgmt.ListViewsMgmtEditorInput;
import com.raldefen.renrotix.internal.manageconnections.ManageConnectionsWidgetInput;
import com.raldefen.renrotix.internal.metadatadependency.MetadataDependencyInput;
import com.raldefen.renrotix.internal.miscutilities.MiscUtilitiesEditorInput;
import com.raldefen.renrotix.internal.miscutilities.model.ConvertValuesSettings;
import com.raldefen.renrotix.internal.pagelayoutdetails.PageLayoutDetailsEditorInput;
import com.raldefen.renrotix.internal.parentchildbrowser.ParentChildBrowserWidgetInput;
import com.raldefen.renrotix.internal.reports.loginhistory.LoginHistoryEditorInput;
import com.raldefen.renrotix.internal.reports.objectlimits.ObjectLimistReportEditorInput;
import com.raldefen.renrotix.internal.reports.setupaudithistory.SetupAuditHistoryEditorInput;
import com.raldefen.renrotix.internal.schemadescribe.SchemaDescribeEditorInput;
import com.raldefen.renrotix.internal.schemareport2.SchemaReportEditorInput;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.renrotix.ui.HeadlessParts;
import com.raldefen.renrotix.ui.editor.ConnectionEditorInput;
import com.raldefen.renrotix.ui.model.ConnectionConfig;
import com.raldefen.renrotix.ui.preferences.Preferences;

/**
 * The widgeted editor opened with the program's own inputs, built as the menus and actions build
 * them, on a connection that is not logged in. Inputs whose widgets query the org on opening (debug
 * logs, profiles/permsets, email logs, org limits, roles, reports, users) need a Salesforce stand-in
 * and are not here.
 */
class WidgetedEditorsTest {

	/**
	 * Static, so one directory serves every test in the class and holds the state that the single
	 * connection from setUp works in.
	 */
	@TempDir
	static Path workspace;
	/**
	 * Static because inputs() is a static provider. Its suppliers read this field only when the
	 * test calls get, which is after setUp has assigned it.
	 */
	private static Connection conn;
	private Shell shell;
	/**
	 * Titles of the shells that closeDialogs disposed during this test; the parameterized test
	 * requires it to be empty after events are flushed.
	 */
	private final List<String> dialogs = new ArrayList<>();
	/**
	 * Shells already open before this test's shell, so closeDialogs leaves them alone and only
	 * records and closes shells that appear later.
	 */
	private List<Shell> earlierShells;

	@BeforeAll
	static void setUp() throws Exception {
		conn = HeadlessParts.start(workspace);
	}

	@AfterAll
	static void tearDown() {
		HeadlessParts.stop();
	}

	@BeforeEach
	void openShell() {
		// The snapshot is taken before the test shell exists, so shells left by earlier tests or
		// by the startup are never counted as dialogs.
		earlierShells = List.of(Display.getDefault().getShells());
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		// The timer starts only after shell is assigned, because each tick reads shell to decide
		// whether to keep running.
		closeDialogs();
	}

	@AfterEach
	void closeShell() {
		// Disposing the shell also ends the closeDialogs chain: its next tick sees the disposed
		// shell and returns without scheduling another.
		shell.dispose();
	}

	/** Input as the program creates it, and the widget it shows. */
	static Stream<Arguments> inputs() {
		// Each input gets its constructor arguments exactly as written here, including the nulls.
		// The string is the name find looks for under the shell. The last two entries first save a
		// run to the workspace, because their inputs are built from a run.
		return Stream.of(
				input(() -> new ActionsTogglerInput(conn), "ActionsTogglerWidget"),
				input(() -> new BulkAssignerInput(conn), "BulkAssignerWidget"),
				input(() -> new CodeCoverageSummaryWidgetInput(conn), "CodeCoverageSummaryWidget"),
				input(() -> new CompareDataInput(null, conn, conn, null), "CompareDataWidget"),
				input(() -> new CompareFieldsEditorInput(conn), "CompareFieldsWidget"),
				input(() -> new ComparePageLayoutsEditorInput(conn, null), "ComparePageLayoutsWidget"),
				input(() -> new ProsetSecurityInput(conn, null), "CompareProsetsWidget"),
				input(() -> new CompareUsersInput(conn, null), "CompareUsersWidget"),
				input(() -> new DeploymentDetailsViewerInput(conn, null), "DeploymentDetailsViewerWidget"),
				input(() -> new FormulaPlaygroundWidgetInput(), "FormulaPlaygroundWidget"),
				input(() -> new ListViewsMgmtEditorInput(conn, null), "ListViewsMgmtWidget"),
				input(() -> new ManageConnectionsWidgetInput(), "ManageConnectionsWidget"),
				input(() -> new MetadataDependencyInput(conn, MetadataType.ApexTrigger, "AccountTrigger"), "MetadataDependencyWidget"),
				input(() -> new MiscUtilitiesEditorInput(conn, null), "MiscUtilitiesWidget"),
				input(() -> new PageLayoutDetailsEditorInput(conn, null), "PageLayoutDetailsWidget"),
				input(() -> new LoginHistoryEditorInput(conn), "LoginHistoryWidget"),
				input(() -> new ObjectLimistReportEditorInput(conn, null), "ObjectLimitsWidget"),
				input(() -> new SetupAuditHistoryEditorInput(conn), "SetupAuditHistoryWidget"),
				input(() -> new SchemaDescribeEditorInput(conn), "SchemaDescribeWidget"),
				input(() -> new SchemaReportEditorInput(conn), "SchemaReportWidget"),
				input(() -> new GlobalSearchInput(conn), "GlobalSearchWidget"),
				input(() -> new ParentChildBrowserWidgetInput(conn, null), "ParentChildBrowserWidget"),
				input(() -> new DataCopyStatusWidgetInput(savedDataCopyRun()), "DataCopyStatusWidget"),
				input(() -> new FdaResultsEditorInput(savedFdaRun()), "FdaResultWidget"));
	}

	/**
	 * The widget name goes first, so the "{0}" display name of the parameterized test shows it.
	 * The supplier delays building the input until the test runs.
	 */
	private static Arguments input(Supplier<WidgetedEditorInput> input, String widget) {
		return Arguments.of(widget, input);
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("inputs")
	void editorShowsTheInputsWidget(String widget, Supplier<WidgetedEditorInput> supplier) throws Exception {
		WidgetedEditorInput input = supplier.get();
		WidgetedEditor editor = open(input);
		// The tab title must come from the input's own name.
		assertEquals(input.getName(), editor.getPartName());
		Control found = find(shell, widget);
		assertNotNull(found, widget + " not shown; editor holds " + describe(shell));
		// The found control is cast to Composite. A widget that only created an empty container
		// fails here.
		assertTrue(((Composite) found).getChildren().length > 0, widget + " has no controls");
		assertNull(find(shell, "ErrorText"), "error shown: " + describe(shell));
		// Events are pumped only after the structure checks. This lets anything the widget queued
		// on opening, including debounced searches, run, and any dialog it raises gets recorded by
		// closeDialogs.
		flushEvents();
		// Comparing against an empty list makes a failure print the titles of the dialogs that
		// were closed.
		assertEquals(List.of(), dialogs, "dialogs opened, the widget went to the org");
		editor.dispose();
	}

	/** Opening Misc Utilities shows the saved Process Values settings and keeps them saved. */
	@Test
	void miscUtilitiesKeepsTheSavedProcessValuesSettings() throws Exception {
		// Several fields are set, but only valuesPerQuery and statsWithText are checked after
		// opening.
		ConvertValuesSettings saved = new ConvertValuesSettings();
		saved.queryPrefix = "select Id from Account where Id in ";
		saved.valuesPerQuery = 50;
		saved.statsWith = true;
		saved.statsWithText = "001";
		// The settings are stored before the editor opens, so the widget finds them when it is
		// created.
		Preferences.setJson("miscUtilities.convertValues.settings", saved);
		WidgetedEditor editor = open(new MiscUtilitiesEditorInput(conn, null));
		// Events run first so that any save the widget queued on opening happens before the stored
		// settings are read back. This means default values written over the saved ones would fail
		// the assertions.
		flushEvents();
		ConvertValuesSettings stored = Preferences.getJson("miscUtilities.convertValues.settings", ConvertValuesSettings.class);
		assertEquals(50, stored.valuesPerQuery);
		assertEquals("001", stored.statsWithText);
		editor.dispose();
	}

	@Test
	void widgetRenamesItsTabThroughTheTitleCallback() throws Exception {
		WidgetedEditorInput input = new ManageConnectionsWidgetInput();
		WidgetedEditor editor = open(input);
		// The callback is fetched from the input after open, so the part name changes only if
		// opening the editor connected the input's callback to it.
		input.getTitleCallback().accept("Renamed");
		assertEquals("Renamed", editor.getPartName());
		editor.dispose();
	}

	/** A run with no Deployment, opened on a connection, shows its details titled by its id alone. */
	@Test
	void deploymentRunWithoutADeploymentOpensTitledByItsIdAlone() throws Exception {
		// The run has an id and a completed status but no Deployment. The expected title is
		// "Deployment Details - " followed by just that id.
		DeploymentRun run = new DeploymentRun().setSfdcDeploymentId("0Af000000000001").setStatus(DeploymentStatus.completed);
		WidgetedEditor editor = open(new DeploymentDetailsViewerInput(conn, run));
		assertEquals("Deployment Details - 0Af000000000001", editor.getPartName());
		assertNotNull(find(shell, "DeployResultOverviewWidget"), "details not shown; editor holds " + describe(shell));
		editor.dispose();
	}

	@Test
	void otherInputsShowAnErrorInsteadOfFailing() throws Exception {
		// ConnectionEditorInput is not a WidgetedEditorInput. Because open accepts any
		// IEditorInput, the editor itself has to handle the mismatch, and the test expects a
		// message in the shell rather than an exception.
		WidgetedEditor editor = open(new ConnectionEditorInput(conn, null));
		assertTrue(describe(shell).contains("Widgeted Editor expects Input of type WidgetedEditorInput!"), describe(shell));
		editor.dispose();
	}

	/**
	 * Opening a tool again for the same connection activates its editor; browsers and utilities
	 * always open anew, each keeping its own identity while open.
	 */
	@Test
	void reopeningMatchesTheSameToolOnTheSameConnection() throws Exception {
		// A second connection named "Other Org" lets the equality checks differ only by
		// connection. "Test Org" in the next line is the name of conn.
		Connection other = ConnectionService.INSTANCE.addConnection(new ConnectionConfig().setName("Other Org"));
		assertEquals("Bulk Assigner - Test Org", new BulkAssignerInput(conn).getName());
		// Equal inputs, with equal hash codes, for the same tool on the same connection are what
		// let a second open find the existing editor.
		assertEquals(new BulkAssignerInput(conn), new BulkAssignerInput(conn));
		assertEquals(new BulkAssignerInput(conn).hashCode(), new BulkAssignerInput(conn).hashCode());
		assertNotEquals(new BulkAssignerInput(conn), new BulkAssignerInput(other));
		assertNotEquals(new BulkAssignerInput(conn), new ActionsTogglerInput(conn));
		// Two parent-child browsers with identical arguments are unequal, so each open creates a
		// new editor.
		assertNotEquals(new ParentChildBrowserWidgetInput(conn, null), new ParentChildBrowserWidgetInput(conn, null));
		MiscUtilitiesEditorInput utilities = new MiscUtilitiesEditorInput(conn, null);
		// The hash is read, 2 ms pass, and it is read again. A hash that followed the clock would
		// fail, yet a new instance with the same arguments must still be unequal.
		int hash = utilities.hashCode();
		Thread.sleep(2);
		assertEquals(hash, utilities.hashCode());
		assertNotEquals(utilities, new MiscUtilitiesEditorInput(conn, null));
		// Results inputs are equal when built on the same run object. They are unequal on another
		// run, which savedFdaRun builds from a new job on each call.
		FdaRun run = savedFdaRun();
		assertEquals(new FdaResultsEditorInput(run), new FdaResultsEditorInput(run));
		assertNotEquals(new FdaResultsEditorInput(run), new FdaResultsEditorInput(savedFdaRun()));
	}

	/** A finished data copy run saved to its run file. */
	private static DataloadRun savedDataCopyRun() {
		// One copy object, with Account as its source, inside a single data_copy step.
		DataCopyConfig config = new DataCopyConfig().setObjects(List.of(new DataCopyObject().setSource_sobject("Account")));
		Dataload dataload = new Dataload().setName("Copy Accounts").setSteps(List.of(new DataloadStep().setType(DataloadType.data_copy).setDatacopy_config(config)));
		// The file name is fixed inside the shared workspace, so each call overwrites the same run
		// file.
		String file = workspace.resolve("copy-run.json").toString();
		DataloadRun run = new DataloadRun().setId("run-1").setRun_num(1).setStatus(RunStatus.completed).setDataload(dataload)
				.setDataload_run_file(file);
		// The run is written to the same path it records as its run file before the input is built
		// from it.
		WorkspaceManager.INSTANCE.saveObject(file, run);
		return run;
	}

	/** An analysed run of a saved job, with its result saved as the analysis saves it. */
	private static FdaRun savedFdaRun() {
		// A new job is added on each call, so repeated calls give runs with different job ids.
		FdaJob job = new FdaJob().setName("Accounts").setConnId(conn.getId());
		FdaService.INSTANCE.addJob(job);
		FdaRun run = new FdaRun().setJobId(job.getId()).setConnId(conn.getId()).setRecordsAnalyzed(10);
		// The saved result carries the job, run and connection ids of the run, and has one field
		// with 4 blanks out of the 10 records analysed.
		FdaService.INSTANCE.saveResult(new FdaResult().setJobId(job.getId()).setRunId(run.getId()).setConnId(conn.getId())
				.setFields(List.of(new FdaField().setFieldName("Industry").setBlankCount(4))));
		return run;
	}

	/**
	 * init comes before createPartControl, the order an editor part needs. The site is produced by
	 * stub with an empty answer map.
	 */
	private WidgetedEditor open(IEditorInput input) throws Exception {
		WidgetedEditor editor = new WidgetedEditor();
		editor.init(stub(IEditorSite.class, Map.of()), input);
		editor.createPartControl(shell);
		return editor;
	}

	/**
	 * Records and closes any other shell every 300 ms while events run, so a widget that goes to
	 * the org (progress and error dialogs) fails the test instead of blocking it.
	 */
	private void closeDialogs() {
		Display display = shell.getDisplay();
		// timerExec callbacks run on the UI thread only while the display is dispatching. Dialogs
		// are therefore caught during flushEvents or inside a dialog's own event loop.
		display.timerExec(300, () -> {
			if (shell.isDisposed()) {
				return;
			}
			for (Shell other : display.getShells()) {
				// Skips the test shell, shells that were open before the test, and ones already
				// disposed.
				if (other != shell && !earlierShells.contains(other) && !other.isDisposed()) {
					// The title is read before dispose, because a disposed shell's text can no
					// longer be read.
					dialogs.add(other.getText());
					other.dispose();
				}
			}
			// timerExec fires once, so each tick schedules the next until the test shell is
			// disposed.
			closeDialogs();
		});
	}

	/** Runs what the widget queued, past the 500 ms debounce of its search fields, while it is open. */
	private void flushEvents() throws InterruptedException {
		// One second covers the 500 ms debounce with margin. When readAndDispatch finds no event,
		// the loop sleeps 20 ms instead of spinning, and timers still fire on the next dispatch.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			if (!shell.getDisplay().readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}
}
