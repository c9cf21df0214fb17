/*
 * Builds an SWT panel, available only in the Enterprise edition, for browsing dataloads, their
 * steps, their runs and each run's steps. It shows four tables laid out in nested sashes. Choosing
 * a dataload sets selectedDataloadId, which decides which runs are loaded, and the selected run
 * decides what the run-steps table shows. Service events reach private handlers through
 * EventSubscriptions. Each handler wraps its table work in Utils.syncExec, and the subscriptions
 * are released on disposal. The dataload list is first fetched inside Utils.runInJob and then
 * passed to the tables through syncExec.
 */
package com.raldefen.renrotix.internal.dataload.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DataloadsWidget extends RfeMarginComposite {

	/**
	 * Shared service instance that every load, edit, run and delete action in this widget goes
	 * through.
	 */
	private DataloadService dataloadService = DataloadService.INSTANCE;

	/**
	 * Holds every event subscription made in the constructor so one unsubscribe call releases them
	 * all.
	 */
	private EventSubscriptions subs = new EventSubscriptions();

	/**
	 * Id of the dataload whose runs are shown; refreshDataloadRuns reads only this, not the grid
	 * selection, so the two must be kept in step.
	 */
	private String selectedDataloadId;

	private Datatable<DataloadRun> datatableRuns;

	private DatatableGrid<Dataload> datatableDataloads;
	private DatatableGrid<DataloadStep> datatableDataloadSteps;

	private RfeToolBar tb;

	/**
	 * Shows the steps of the run selected in datatableRuns, taken from that run's own dataload
	 * rather than from the dataloads grid.
	 */
	private Datatable<DataloadStep> datatableRunSteps;

	public DataloadsWidget(Composite parent) {
		super(parent, SWT.NONE);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());

		// The return comes before any table is built or any event is subscribed, so no handler can
		// run against the null table fields.
		if (!LicenseLimits.instance.isEnterprise()) {
			new ErrorText(this, "Dataloads feature is available in Enterprise edition");
			return;
		}

		// The toolbar's lambdas read datatableDataloads only when fired, so building the toolbar
		// before the grid is fine.
		createToolBar(this);

		SashForm sashForm = new RfeSash(this, SWT.NONE);
		sashForm.setLayoutData(Utils.newGridDataFilling());
		sashForm.setOrientation(SWT.VERTICAL);

		SashForm sashDlAndSteps = new RfeSash(sashForm, SWT.NONE);
		sashDlAndSteps.setOrientation(SWT.HORIZONTAL);
		sashDlAndSteps.setLayoutData(Utils.newGridDataFilling());

		// Creation order fixes the sash children: dataloads on the left and their steps on the
		// right, above the runs part.
		createDataloadsGrid(sashDlAndSteps);
		createStepsGrid(sashDlAndSteps);

		createRunsPart(sashForm);

		// SashForm needs one weight per child, so weights are set only after all children exist;
		// 255 against 123 gives the top part about 67% of the height.
		sashForm.setWeights(new int[] { 255, 123 });
		sashDlAndSteps.setWeights(new int[] { 300, 100 });

		// Both events reload the whole list, and a Dataload carried in the event becomes the
		// selection.
		subs.subscribe(Events.Dataload_Added, this::handleDataloadAdd);
		subs.subscribe(Events.Dataloads_Updated, this::handleDataloadAdd);
		subs.subscribe(Events.Dataload_Updated, this::handleDataloadUpdate);
		subs.subscribe(Events.Dataload_Deleted, this::handleDataloadDelete);

		// Added and deleted runs go through the Event overload, which can also switch the
		// selection to the run's dataload.
		subs.subscribe(Events.DataloadRun_Added, this::refreshDataloadRuns);
		subs.subscribe(Events.DataloadRun_Updated, this::handleDataloadRunUpdate);
		subs.subscribe(Events.DataloadRun_Deleted, this::refreshDataloadRuns);

		// The service call runs inside the job; only the table work is passed to syncExec.
		Utils.runInJob("Loading dataloads", monitor -> loadDataloads());
	}

	private void loadDataloads() {
		List<Dataload> dataloads = dataloadService.getDataloads();

		Utils.syncExec(() -> {
			datatableDataloads.setInput(dataloads);
			// With no selection yet, this picks the first dataload so the dependent tables are
			// filled on open.
			refreshDataloads(null);
		});
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);

		tb.addSearchRows(val -> datatableDataloads.setSearchRows(val));

		tb.separator();

		tb.buttonNew("New", "Create new Dataload", () -> {
			Utils.executeCommand("com.raldefen.renrotix.ui.command.NewDataload");
		});

		tb.buttonClone(() -> cloneDataload());
		tb.buttonEdit(this::editDataload);
		tb.buttonDelete(this::deleteDataloads);

		tb.separator();
		tb.buttonRun(() -> run());

		tb.separator();

		tb.addStatus();
	}

	/**
	 * Cloning needs exactly one selected row; zero or several only set a status error.
	 */
	private void cloneDataload() {
		List<Dataload> sels = datatableDataloads.getSelections();
		if (sels.size() != 1) {
			tb.setStatusError("Please select one Dataload and try again");
			return;
		}

		dataloadService.duplicate(sels.get(0));
	}

	private void run() {
		// getSelection gives a single record, or null when nothing is selected.
		Dataload job = datatableDataloads.getSelection();
		if (job == null) {
			tb.setStatusError("Please select a dataload and try again");
			return;
		}
		dataloadService.startDataload(job);
	}

	@Override
	public void dispose() {
		// Covers a direct dispose call; the dispose listener added in the constructor covers
		// disposal through the parent.
		subs.unsubscribe();
		super.dispose();
	}

	/**
	 * SWT's default check rejects subclasses of its widgets declared outside its own packages, so
	 * it is overridden with an empty body.
	 */
	@Override
	protected void checkSubclass() {
		// disable check for subclass
	}

	private void createStepsGrid(SashForm sashForm) {
		Composite comp = new RfeFillingComposite(sashForm, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Selected Dataload Steps");

		DatatableOptions<DataloadStep> options = new DatatableOptions<>();

		options.setTableId(this.getClass().getCanonicalName() + ".steps");

		// Uses the dataloads grid's menu handler, so this table's context menu depends on the
		// dataload selection, not on the step rows.
		options.setMenuHandler(this::addDataloadMenuItems);

		options.setShowFilter(false);

		options.addTextColumn("Step#", 50, value -> value.getIndex());
		options.addTextColumn("Step Name", 150, value -> value.getName());
		options.addTextColumn("Type", 75, value -> value.getType().getLabel());

		options.addBooleanColumn("Active", 50, value -> value.isActive());

		options.addTextColumn("Source", 400, this::getInputUrl);
		options.addTextColumn("Destination", 400, this::getOutputUrl);

		this.datatableDataloadSteps = new DatatableGrid<>(comp, options);
	}

	/**
	 * A step without an input shows an empty cell rather than failing.
	 */
	private String getInputUrl(DataloadStep dataloadStep) {
		return dataloadStep.getInput() == null ? null : dataloadStep.getInput().getUrl();
	}

	private String getOutputUrl(DataloadStep dataloadStep) {
		return dataloadStep.getOutput() == null ? null : dataloadStep.getOutput().getUrl();
	}

	private void selectDataload(Dataload dataload) {
		// The id is set first because refreshDataloadRuns reads it to choose which runs to load.
		selectedDataloadId = dataload.getId();

		datatableDataloads.setSelection(dataload);
		refreshDataloadRuns(); // This will call refreshRunSteps()
		refreshDataloadSteps();
	}

	private void handleDataloadAdd(Event event) {

		Utils.syncExec(() -> {
			// Handlers can fire after the widget is gone, so the runs table is checked before any
			// table is touched.
			if (Utils.isDisposed(datatableRuns))
				return;

			datatableDataloads.setInput(dataloadService.getDataloads());
			datatableDataloads.refresh();
			datatableRuns.refresh(); // Get latest status, if any

			// The event may carry no dataload, and then the current selection is kept.
			Dataload dataload = (Dataload) event.getData();
			if (dataload != null) {
				selectDataload(dataload);
			}
		});
	}

	private void handleDataloadDelete(Event event) {
		Utils.syncExec(() -> {
			if (datatableRuns.isDisposed())
				return;
			// Without event data nothing is reloaded.
			if (event.isDataPresent()) {
				// Reload dataloads and refresh the dependent tables
				datatableDataloads.setInput(dataloadService.getDataloads());
				refreshDataloadRuns();
				refreshDataloadSteps();
			}
		});
	}

	private void handleDataloadUpdate(Event event) {
		Utils.syncExec(() -> {
			if (datatableRuns.isDisposed())
				return;
			if (event.isDataPresent() && getSelectedDataload() != null) {
				// Refresh only if the updated dataload is the selected one
				Dataload updatedJob = (Dataload) event.getData();
				Dataload selectedDataload = getSelectedDataload();
				// Updates to any dataload other than the selected one are ignored.
				if (!updatedJob.getId().equals(selectedDataload.getId())) {
					return;
				}

				// Refresh selected job
				datatableDataloads.setInput(DataloadService.INSTANCE.getDataloads());
				refreshDataloadRuns();
				refreshDataloadSteps();

			}
		});
	}

	private void handleDataloadRunUpdate(Event event) {
		Utils.syncExec(() -> {
			if (datatableRuns.isDisposed())
				return;
			// A run update is ignored when no dataload is selected or the run belongs to another
			// dataload.
			if (event.isDataPresent() && selectedDataloadId != null) {
				DataloadRun dataloadRun = (DataloadRun) event.getData();
				// Refresh only if the run belongs to the selected dataload
				if (!selectedDataloadId.equals(dataloadRun.getDataload_id())) {
					return;
				}
				refreshDataloadRuns();
			}
		});
	}

	/**
	 * The event argument is not read. Example: for dataloads [A, B] with no selection, A is
	 * selected and its runs and steps load; with an empty list, nothing changes.
	 */
	private void refreshDataloads(Event event) {
		if (datatableDataloads.isDisposed())
			return;

		List<Dataload> jobs = dataloadService.getDataloads();

		if (!jobs.isEmpty() && datatableDataloads.getSelection() == null) {
			// The runs are read for selectedDataloadId, so it is set along with the grid selection.
			selectedDataloadId = jobs.get(0).getId();
			datatableDataloads.setSelection(jobs.get(0));
			refreshDataloadRuns(null);
			refreshDataloadSteps();
		}
	}

	private void refreshDataloadRuns(Event e) {
		Utils.syncExec(() -> {
			refreshDataloadRuns();

			// The event is null on the initial and manual paths; on run events its data is the
			// DataloadRun, if any.
			DataloadRun job = e == null ? null : (DataloadRun) e.getData();

			// Event is to select recent job
			if (job != null) {
				selectedDataloadId = job.getDataload_id();
				refreshDataloadRuns();
				// A placeholder Dataload carrying only the run's dataload id is passed to
				// setSelection.
				datatableDataloads.setSelection(new Dataload().setId(job.getDataload_id()));
			}
		});
	}

	private void refreshDataloadRuns() {
		if (datatableRuns.isDisposed())
			return;

		// With no dataload selected, the runs table is cleared; otherwise the id is resolved to a
		// dataload and its runs are fetched.
		if (selectedDataloadId == null)
			datatableRuns.setInput(null);
		else
			datatableRuns.setInput(
					dataloadService.getDataloadRuns(dataloadService.getDataloadById(selectedDataloadId)));

		// Always followed by a run-steps refresh, so the lower-right table tracks the newly loaded
		// runs.
		refreshRunSteps();
	}

	private void refreshRunSteps() {
		// If a dataload is selected but no run is selected, select the first run
		DataloadRun run = datatableRuns.getSelection();
		// Example: after selecting a dataload with three runs and no run selected, the first
		// record is selected and its steps are shown.
		if (run == null && selectedDataloadId != null && !datatableRuns.getAllRecords().isEmpty()) {
			run = datatableRuns.getAllRecords().get(0);
			datatableRuns.setSelection(run);
		}

		if (run != null && run.getDataload() != null) {
			// Steps come from the dataload stored in the run, so they carry that run's per-step
			// status and stats.
			datatableRunSteps.setInput(run.getDataload().getSteps());
		} else {
			datatableRunSteps.setInput(null);
		}
	}

	private void createDataloadsGrid(SashForm sashForm) {
		DatatableOptions<Dataload> options = new DatatableOptions<>();

		options.setTableId(this.getClass().getCanonicalName() + ".jobs");

		options.setMenuHandler(this::addDataloadMenuItems);
		options.setOpenHandler(this::handleDataloadOpen);
		options.setSelectionHandler(this::handleDataloadSelect);

		options.setShowFilter(false);
		// Grid status messages, such as row counts, are shown in the toolbar status area.
		options.setStatusConsumer(s -> tb.setStatus(s));

		options.addTextColumn("Name", 200, value -> value.getName());
		options.addDateTimeColumn("Created At", 150, value -> value.getCreated_at());
		// The step count calls size() directly, so it relies on getSteps returning a list.
		options.addNumberColumn("# of Steps", 75, value -> value.getSteps().size());
		options.addTextColumn("Step Type(s)", 100, this::getStepTypes);
		options.addTextColumn("Step Source(s)", 400, this::getStepInputs);
		options.addTextColumn("Step Destination(s)", 400, this::getStepOutputs);

		this.datatableDataloads = new DatatableGrid<>(sashForm, options);
	}

	/**
	 * Opening a row edits the first opened record, and a null record starts a new dataload
	 * instead.
	 */
	private void handleDataloadOpen(List<Dataload> recs) {
		if (recs.isEmpty())
			return;

		Dataload selectedDataload = recs.get(0);

		if (selectedDataload != null) {
			dataloadService.editDataload(selectedDataload);
		} else {
			dataloadService.addNew();
		}

	}

	/**
	 * With several rows selected, only the first drives the runs and steps tables; a null first
	 * record clears selectedDataloadId.
	 */
	private void handleDataloadSelect(List<Dataload> recs) {
		if (recs.isEmpty())
			return;

		Dataload dataload = recs.get(0);

		selectedDataloadId = dataload == null ? null : dataload.getId();

		refreshDataloadRuns();
		refreshDataloadSteps();
	}

	private void refreshDataloadSteps() {
		Dataload selectedDataload = getSelectedDataload();

		// When nothing is selected the steps table keeps its current rows.
		if (Utils.isDisposed(datatableDataloadSteps) || selectedDataload == null)
			return;

		// Indices are filled before setInput so the Step# column has values to show.
		selectedDataload.fillStepIndices();
		datatableDataloadSteps.setInput(selectedDataload.getSteps());
	}

	/**
	 * Type labels are de-duplicated in first-seen order; steps of types X, X and Y give "X, Y".
	 */
	private String getStepTypes(Dataload dl) {
		if (dl.getSteps() == null)
			return null;

		return dl.getSteps().stream().map(step -> step.getType().getLabel()).distinct()
				.collect(Collectors.joining(", "));
	}

	private String getStepInputs(Dataload dl) {
		if (dl.getSteps() == null)
			return null;

		// Steps without an input are dropped before de-duplication; if none have one, the result
		// is an empty string.
		return dl.getSteps().stream().map(step -> step.getInput() == null ? null : step.getInput().getUrl())
				.filter(Objects::nonNull).distinct().collect(Collectors.joining(", "));
	}

	private String getStepOutputs(Dataload dl) {
		if (dl.getSteps() == null)
			return null;

		return dl.getSteps().stream().map(step -> step.getOutput() == null ? null : step.getOutput().getUrl())
				.filter(Objects::nonNull).distinct().collect(Collectors.joining(", "));
	}

	/**
	 * Only the New action is offered, and only when no dataload is selected; with a selection the
	 * menu gets no items from here.
	 */
	private void addDataloadMenuItems(RfeMenuManager mgr) {
		Object sel = datatableDataloads.getSelection();

		if (sel == null)
			mgr.add(Utils.newAction("New",
					() -> Utils.executeCommand("com.raldefen.renrotix.ui.command.NewDataload")));
	}

	private void editDataload() {
		List<Dataload> sels = datatableDataloads.getSelections();
		if (sels.size() != 1) {
			tb.setStatusError("Please select one Dataload and try again");
			return;
		}
		dataloadService.editDataload(sels.get(0));

	}

	/**
	 * Unlike edit and clone, delete accepts any number of selected dataloads.
	 */
	private void deleteDataloads() {
		List<Dataload> sels = datatableDataloads.getSelections();
		if (sels.isEmpty()) {
			tb.setStatusError("No dataloads are selected. Please select a dataload and try again.");
			return;
		}
		dataloadService.deleteDataloads(sels);

	}

	/**
	 * Bottom half: runs on the left and the selected run's steps on the right, split 300 to 100.
	 */
	private void createRunsPart(SashForm sashForm) {
		SashForm sashRunAndSteps = new RfeSash(sashForm, SWT.NONE);
		sashRunAndSteps.setOrientation(SWT.HORIZONTAL);
		sashRunAndSteps.setLayoutData(Utils.newGridDataFilling());

		createRunsGrid(sashRunAndSteps);
		createRunsStepsGrid(sashRunAndSteps);

		sashRunAndSteps.setWeights(new int[] { 300, 100 });
	}

	private void createRunsGrid(SashForm sashForm) {
		Composite comp = new RfeFillingComposite(sashForm, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Selected Dataload Runs");

		DatatableOptions<DataloadRun> options = new DatatableOptions<>();

		options.setTableId(this.getClass().getCanonicalName() + ".runs.v2");

		options.setOpenHandler(this::handleOpenDataloadRuns);
		options.setShowFilter(false);

		// Any change of run selection reloads the run-steps table from the selected run.
		options.setSelectionHandler(se -> {
			refreshRunSteps();
		});

		// Run numbers of zero or below are shown blank.
		options.addNumberColumn("Run#", 50, value -> value.getRun_num() <= 0 ? null : value.getRun_num());
		options.addBooleanColumn("Dry Run", 50, value -> value.isDry_run());

		options.addTextColumn("Status", 100, this::getRunStatus,
				value -> ImageProvider.getViewerImage(value));
		options.addTextColumn("Message", 200, value -> value.getMessage());

		options.addTextColumn("Task", 200, value -> value.getTask());

		options.addTextColumn("Current Step", 100, this::getRunCurrentStep);

		options.addTextColumn("Completed %", 50, this::getRunCompletedPern);

		// Each count is a sum over the run's steps; see getStepStatsCount.
		options.addNumberColumn("Total", 50, this::getRunTotals);
		options.addNumberColumn("Done", 50, this::getRunDone);
		options.addNumberColumn("Success", 50, this::getRunSuccess);
		options.addNumberColumn("Errors", 50, this::getRunErrors);
		options.addNumberColumn("Skipped", 50, this::getRunSkipped);

		options.addDateTimeColumn("Started At", 275, value -> value.getStarted_at());
		options.addTextColumn("Elapsed Time", 275, this::getRunElapsedTime);
		this.datatableRuns = new Datatable<>(comp, options);
	}

	private void createRunsStepsGrid(SashForm sashForm) {
		Composite comp = new RfeFillingComposite(sashForm, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Selected Run Steps");

		DatatableOptions<DataloadStep> options = new DatatableOptions<>();

		options.setTableId(this.getClass().getCanonicalName() + ".run.steps");

		options.setShowFilter(false);

		options.addTextColumn("Step#", 50, value -> value.getIndex());
		options.addTextColumn("Step Name", 150, value -> value.getName());
		options.addTextColumn("Status", 100, v -> v.getRun_status(), value -> ImageProvider.getViewerImage(value));
		options.addTextColumn("Message", 200, value -> value.getRun_message());
		options.addTextColumn("Completed %", 50, this::getRunStepCompletedPern);
		// Each stat column reads one field of the step's ProcessingStats through getStepStats.
		options.addNumberColumn("Total", 50, v -> getStepStats(v, stats -> stats.getTotal()));
		options.addNumberColumn("Done", 50, v -> getStepStats(v, stats -> stats.getDone()));
		options.addNumberColumn("Success", 50, v -> getStepStats(v, stats -> stats.getSuccess()));
		options.addNumberColumn("Errors", 50, v -> getStepStats(v, stats -> stats.getErrors()));
		options.addNumberColumn("Skipped", 50, v -> getStepStats(v, stats -> stats.getSkipped()));

		options.addTextColumn("Type", 75, value -> value.getType().getLabel());

		options.addBooleanColumn("Active", 50, value -> value.isActive());

		options.addDateTimeColumn("Started At", 275, value -> value.getStarted_at());
		options.addTextColumn("Elapsed Time", 275, this::getRunStepElapsedTime);
		this.datatableRunSteps = new Datatable<>(comp, options);
	}

	private Integer getStepStats(DataloadStep step, Function<ProcessingStats, Integer> func) {
		if (step.getStats() == null)
			return null;
		Integer val = func.apply(step.getStats());
		// Example: a stat of -1 or null shows blank, while 0 shows as 0.
		return val == null || val == -1 ? null : val;
	}

	private void handleOpenDataloadRuns(List<DataloadRun> recs) {
		if (recs.isEmpty())
			return;

		DataloadRun run = recs.get(0);
		// A run with neither output nor status files opens its log; otherwise both kinds of files
		// are opened and the log is not.
		if (dataloadService.getOutputFiles(run).isEmpty() && dataloadService.getStatusFiles(run).isEmpty()) {
			dataloadService.openRunLog(run); // Open Run log
		} else {
			dataloadService.openOutputFiles(run);
			dataloadService.openStatusFiles(run);
		}
	}

	@Override
	public boolean setFocus() {
		// Reports success without moving focus to any child.
		return true;
	}

	private String getRunCurrentStep(DataloadRun dataloadRun) {
		DataloadStep step = getCurrentStep(dataloadRun);
		// Example: the step at index 2 named Load shows as "Step# 2 - Load"; runs with no current
		// step show blank.
		return step == null ? null : "Step# " + step.getIndex() + " - " + step.getName();
	}

	private DataloadStep getCurrentStep(DataloadRun run) {
		// A null or negative processing index, or a run without a dataload, means no current step;
		// otherwise the index is used directly into the step list.
		if (run.getProcessing_step_index() == null || run.getProcessing_step_index() < 0
				|| run.getDataload() == null)
			return null;

		return run.getDataload().getSteps().get(run.getProcessing_step_index());
	}

	private Integer getRunTotals(DataloadRun run) {
		return getStepStatsCount(run, stats -> stats.getTotal());
	}

	private Integer getRunSkipped(DataloadRun run) {
		return getStepStatsCount(run, stats -> stats.getSkipped());
	}

	private Integer getRunErrors(DataloadRun run) {
		return getStepStatsCount(run, stats -> stats.getErrors());
	}

	private Integer getRunDone(DataloadRun run) {
		return getStepStatsCount(run, stats -> stats.getDone());
	}

	private Integer getRunSuccess(DataloadRun run) {
		return getStepStatsCount(run, stats -> stats.getSuccess());
	}

	private String getRunCompletedPern(DataloadRun run) {
		Integer done = getRunDone(run);
		Integer total = getRunTotals(run);

		// A total of zero or less gives null, so there is no division by zero. Example: done 45 of
		// total 120 gives 37.5 before rounding to two decimals.
		if (done != null && done >= 0 && total != null && total > 0)
			return Dtils.roundToScale((double) done / total * 100, 2) + "%";

		return null;
	}

	private String getRunStepCompletedPern(DataloadStep run) {
		// A step with no stats gives an empty string, while stats lacking a usable done or total
		// give null.
		if (run.getStats() == null)
			return "";
		Integer done = run.getStats().getDone();
		Integer total = run.getStats().getTotal();

		if (done != null && done >= 0 && total != null && total > 0)
			return Dtils.roundToScale((double) done / total * 100, 2) + "%";

		return null;
	}

	/**
	 * Sums one stat across all steps, skipping steps with no stats and negative or null values.
	 * Example: totals of 100, -1 and a step with no stats give 100. The result is 0 when no step
	 * contributes, and null only when the run has no dataload or steps.
	 */
	private Integer getStepStatsCount(DataloadRun run, Function<ProcessingStats, Integer> extractor) {
		if (run.getDataload() == null || run.getDataload().getSteps() == null)
			return null;

		int count = 0;
		for (DataloadStep step : run.getDataload().getSteps()) {
			if (step.getStats() == null)
				continue;
			Integer value = extractor.apply(step.getStats());
			if (step.getStats() != null && value != null && value >= 0) {
				count += value;
			}
		}

		return count;
	}

	/**
	 * Reads the grid selection directly, so it can differ from selectedDataloadId until a handler
	 * syncs them.
	 */
	public Dataload getSelectedDataload() {
		return datatableDataloads.getSelection();
	}

	public DataloadRun getSelectedDataloadRun() {
		return datatableRuns.getSelection();
	}

	private String getRunStatus(DataloadRun run) {
		return run.getStatus().getLabel();
	}

	private String getRunElapsedTime(DataloadRun dataloadRun) {
		// A processing run measures from its start until now, so the value grows each time the
		// table is redrawn.
		if (dataloadRun.getStatus() == RunStatus.processing)
			return Utils
					.humanReadableFormat(Duration.between(dataloadRun.getStarted_at(), ZonedDateTime.now()));

		// A run that is not processing and has no completion time shows blank.
		if (dataloadRun.getCompleted_at() == null)
			return null;

		// Example: started 10:00 and completed 10:05 gives a five-minute duration, formatted by
		// Utils.humanReadableFormat.
		return Utils.humanReadableFormat(
				Duration.between(dataloadRun.getStarted_at(), dataloadRun.getCompleted_at()));
	}

	private String getRunStepElapsedTime(DataloadStep step) {
		// Same rule as the run elapsed time, applied to one step's own run status and timestamps.
		if (step.getRun_status() == RunStatus.processing)
			return Utils.humanReadableFormat(Duration.between(step.getStarted_at(), ZonedDateTime.now()));

		if (step.getCompleted_at() == null)
			return null;

		return Utils
				.humanReadableFormat(Duration.between(step.getStarted_at(), step.getCompleted_at()));
	}

}
