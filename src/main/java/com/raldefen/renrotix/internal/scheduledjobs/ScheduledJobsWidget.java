/*
 * Shows scheduled jobs in a toolbar-topped view: a jobs grid and a tasks grid side by side, above
 * a grid of runs. Selecting jobs stores them in selectedJobs, and the task and run grids are
 * rebuilt from that list. Job and run events from the subscriptions refresh the grids on the UI
 * thread through Utils.syncExec. Toolbar buttons, context menus and double-clicks call
 * ScheduledJobService; the widget itself does not change its job list and re-reads it when a job
 * event arrives. Without an Enterprise license only an error text is built.
 */
package com.raldefen.renrotix.internal.scheduledjobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.renrotix.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledJobsWidget extends RfeMarginComposite {
	/**
	 * The logger category is a fixed scheduling prefix plus the simple class name, so logging
	 * settings must target that prefix rather than this class's package.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.scheduling." + ScheduledJobsWidget.class.getSimpleName());
	private RfeToolBar tb;
	private Datatable<ScheduledJob> gridJobs;
	private Datatable<ScheduledTask> gridTasks;
	private Datatable<ScheduledRun> gridRuns;
	/**
	 * Assigned only on the licensed path, after the grids exist; the toolbar actions that use it
	 * exist only on that same path.
	 */
	private Consumer<Message> messageConsumer;
	private ScheduledJobService service = ScheduledJobService.instance;
	/**
	 * The current jobs-grid selection, replaced as a whole on each selection change; it starts
	 * empty, so tasks and runs stay empty until a job is picked.
	 */
	private List<ScheduledJob> selectedJobs = new ArrayList<>();

	public ScheduledJobsWidget(Composite parent) {
		super(parent);
		// The early return leaves the toolbar and grids null and subscribes to nothing, so no
		// handler can reach them.
		if (!LicenseLimits.instance.isEnterprise()) {
			new ErrorText(this, "Scheduled Jobs feature is available in Enterprise edition");
			return;
		}
		
		// The toolbar must exist before the jobs grid, whose status consumer writes to tb; its
		// search callback reads gridJobs only when used, after it is assigned.
		createToolbar(this);

		// The vertical sash holds the jobs/tasks pair on top and the runs grid below.
		SashForm sashForm = new RfeSash(this, SWT.NONE);
		sashForm.setLayoutData(Utils.newGridDataFilling());
		sashForm.setOrientation(SWT.VERTICAL);

		// One to display Jobs, other Tasks
		SashForm sashDlAndSteps = new RfeSash(sashForm, SWT.NONE);
		sashDlAndSteps.setOrientation(SWT.HORIZONTAL);
		sashDlAndSteps.setLayoutData(Utils.newGridDataFilling());

		createJobsGrid(sashDlAndSteps);

		createJobTasksGrid(sashDlAndSteps);

		createJobRunsGrid(sashForm);

		// Weights are relative and count one entry per child, so they go after the children exist:
		// 255 of 378 gives the top pane about two thirds, and 300:100 gives jobs three quarters of
		// the width.
		sashForm.setWeights(new int[] { 255, 123 });
		sashDlAndSteps.setWeights(new int[] { 300, 100 });

		// Any add, update or delete of a job reloads the whole jobs list.
		subs.subscribe(
				Dtils.listOf(Events.ScheduledJob_Added, Events.ScheduledJob_Updated, Events.ScheduledJob_Deleted),
				e -> setInput());

		// Event data is cast to the payload type each event is expected to carry.
		subs.subscribe(Events.ScheduledRun_Added, e -> handleRunAdded((ScheduledRun) e.getData()));
		subs.subscribe(Events.ScheduledRun_Updated, e -> handleRunUpdated((ScheduledRun) e.getData()));
		subs.subscribe(Events.ScheduledRuns_Deleted, e -> handleRunsDeleted((List<ScheduledRun>) e.getData()));

		// Routes validation messages to the status bar as error or info.
		messageConsumer = msg -> {
			if (msg.isError()) {
				Utils.setStatusError(msg.getMessage());
			} else {
				Utils.setStatusInfo(msg.getMessage());
			}
		};

		setInput();
	}

	/**
	 * The deleted list is ignored; tasks and runs are recomputed from selectedJobs and whatever
	 * the service now returns.
	 */
	private void handleRunsDeleted(List<ScheduledRun> data) {
		Utils.syncExec(() -> updateStepsAndRuns());
	}

	/**
	 * Runs of jobs that are not selected are skipped; indexOf matches with equals. The job row is
	 * refreshed as well because its last-run columns can change.
	 */
	private void handleRunAdded(ScheduledRun run) {
		if (run == null || selectedJobs.isEmpty() || selectedJobs.indexOf(run.getJob()) < 0) {
			return;
		}
		Utils.syncExec(() -> {
			gridJobs.update(run.getJob());
			updateStepsAndRuns();
		});
	}

	/**
	 * Unlike added runs, updates are not filtered by selection, so every update refreshes the job
	 * row and both lower grids.
	 */
	private void handleRunUpdated(ScheduledRun run) {
		if (run == null) {
			return;
		}
		Utils.syncExec(() -> {
			gridJobs.update(run.getJob());
			updateStepsAndRuns();
		});
	}

	private void createJobRunsGrid(SashForm parent) {
		Composite comp = new RfeFillingComposite(parent, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Scheduled Job Runs");
		DatatableOptions<ScheduledRun> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName() + ".runs");
		options.setShowFilter(false);
		// Double-clicking a run edits the selection in the jobs grid.
		options.setOpenHandler(sels -> editJob());
		options.setMenuHandler(this::addRunsMenuItems);

		options.addColumn("Job Name", DatatableColType.text, 200, v -> v.getJob().getName());
		options.addColumn("Start Time", DatatableColType.datetime, 200, v -> v.getStartTime());
		options.addColumn("End Time", DatatableColType.datetime, 200, v -> v.getEndTime());
		// The second function supplies a status icon from ImageProvider next to the text.
		options.addColumn("Status", DatatableColType.text, 100, v -> v.getStatus(), v -> ImageProvider.getImage(v.getStatus()));
		options.addColumn("Details", DatatableColType.text, 500, v -> getDetails(v));
		
		gridRuns = new Datatable<>(comp, options);
	}

	/**
	 * New is always offered; the remaining items need a selection. Edit and the config file entry
	 * need exactly one job; for one job only the toggle matching its active flag appears, for
	 * several both Activate and Inactivate do.
	 */
	private void addJobsMenuItems(RfeMenuManager mgr) {
		mgr.add("New", this::addNew);
		
		if (!gridJobs.isSelected()) return;
		
		List<ScheduledJob> sels = gridJobs.getSelections();
		boolean single = sels.size() == 1;
		
		ScheduledJob job = gridJobs.getSelection();// get one of the selected
		
		if (single) mgr.add("Edit", ()-> editJob());

		mgr.add("Delete", ()-> deleteJobs());
		mgr.separator();
		
		if (single) {
			RfeMenuManager openMgr = mgr.addMenu("Open");
			openMgr.add("Scheduled Job Config File", ()-> Utils.openFileInternally(service.getJobFile(job).getAbsolutePath()));
			
			mgr.separator();
			
			if (job.isActive()) mgr.add("Inactivate", ()-> service.inactivateJobs(sels));
			else mgr.add("Activate", ()-> service.activateJobs(sels));
		} else {
			mgr.add("Inactivate", ()-> service.inactivateJobs(sels));
			mgr.add("Activate", ()-> service.activateJobs(sels));
		}
		
	}
	
	/**
	 * Only asks and delegates; the grid changes when the ScheduledJob_Deleted subscription reloads
	 * it.
	 */
	private void deleteJobs () {
		List<ScheduledJob> sels = gridJobs.getSelections();
		if (!Utils.openQuestion("Delete Jobs?", "Are you sure you want to delete selected " + sels.size() + " Jobs?")) {
			return;
		}
		service.deleteJobs(sels);
	}

	/**
	 * An Open submenu appears only for a single run with output files, each labelled by
	 * Dtils.relativize against the run directory; Delete is always added once a run is selected.
	 */
	private void addRunsMenuItems(RfeMenuManager mgr) {
		List<ScheduledRun> sels = gridRuns.getSelections();
		if (!gridRuns.isSelected()) return;
		
		boolean single = sels.size() == 1;
		if (single) {
			ScheduledRun run = sels.get(0);
			File runDir = service.getRunDir(run);
			List<File> files = service.getRunOutputFiles(run);
			if (!files.isEmpty()) {
				RfeMenuManager openMenu = mgr.addMenu("Open");
				for(File file : files) {
					openMenu.add(Dtils.relativize(runDir, file), ()-> Utils.openFileInternally(file.getAbsolutePath()));
				}
			}
		}
		
		mgr.add("Delete", ()-> deleteRuns());
	}
	
	private void deleteRuns () {
		// Re-checks the selection because the action can run after the menu was built.
		if (!gridRuns.isSelected()) return;
		List<ScheduledRun> runs = gridRuns.getSelections();
		if (!Utils.openQuestion("Delete Runs?", "Are you sure you want to delete selected [" + runs.size() + "] Runs?")) {
			return;
		}
		service.deleteRuns(runs);
	}

	/**
	 * Joins non-blank task-run details with blank lines after the run's own details; trim drops
	 * the leading separator, e.g. null run details and task details "A", "", "B" give "A\n\nB".
	 */
	private String getDetails(ScheduledRun v) {
		String details = v.getTaskRuns().stream().filter(tr -> Dtils.isNotBlank(tr.getDetails())).map(tr -> tr.getDetails()).collect(Collectors.joining("\n\n"));
		return (Dtils.emptyIfNull(v.getDetails()) + "\n\n" + details).trim();
	}

	private void createJobTasksGrid(SashForm parent) {
		Composite comp = new RfeFillingComposite(parent, SWT.NONE);
		new Label(comp, SWT.NONE).setText("Scheduled Job Tasks");
		DatatableOptions<ScheduledTask> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName() + ".tasks");
		options.setShowFilter(false);
		options.setOpenHandler(sels -> editJob());

		options.addColumn("Name", DatatableColType.text, 200, v -> v.getName());
		options.addColumn("Type", DatatableColType.text, 100, v -> v.getType());
		options.addColumn("Active", DatatableColType.boolean_, 50, v -> v.isActive());
		options.addColumn("Job Name", DatatableColType.text, 200, v -> getJobName(v));
		options.addColumn("Details", DatatableColType.text, 500, v -> v.getDetails());
		
		gridTasks = new Datatable<>(comp, options);
	}
	
	/**
	 * A task without a job shows an empty Job Name cell.
	 */
	private String getJobName(ScheduledTask v) {
		return v.getJob() == null ? null : v.getJob().getName();
	}

	private void createJobsGrid(Composite comp) {
		DatatableOptions<ScheduledJob> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName() + ".jobs");
		// Datatable status text goes to the toolbar status area created in createToolbar.
		options.setStatusConsumer(msg -> tb.setStatus(msg));
		options.setShowFilter(false);
		options.setOpenHandler(sels -> editJob());
		options.setSelectionHandler(sels -> handleJobsSelection());
		options.setMenuHandler(this::addJobsMenuItems);

		options.addColumn("Name", DatatableColType.text, 200, v -> v.getName());
		options.addColumn("Active", DatatableColType.boolean_, 50, v -> v.isActive());
		
		options.addColumn("Schedule Type", DatatableColType.text, 100, v -> v.getScheduleType());
		options.addColumn("Frequency", DatatableColType.text, 200, v -> getScheduleFrequency(v));
		options.addColumn("Last Run Status", DatatableColType.text, 100, v -> v.getLastRunStatus(), v -> ImageProvider.getImage(v.getLastRunStatus()));
		options.addColumn("Last Run Time", DatatableColType.datetime, 150, v -> v.getLastRunTime());
		// Computed from the cron expression each time the cell value is read.
		options.addColumn("Next Run Time", DatatableColType.datetime, 150, v -> getNextRunAt(v));
		
		gridJobs = new Datatable<>(comp, options);
	}
	
	private void handleJobsSelection() {
		// Stores the selection before updateStepsAndRuns reads it.
		selectedJobs = gridJobs.getSelections();
		updateStepsAndRuns();
	}
	
	/**
	 * Merges runs and tasks of every selected job; runs are sorted newest start time first across
	 * jobs, tasks keep job and task order.
	 */
	private void updateStepsAndRuns() {
		List<ScheduledTask> tasks = new ArrayList<>();
		List<ScheduledRun> runs = new ArrayList<>();

		selectedJobs.forEach(job -> {
			service.getRuns(job).forEach(run -> runs.add(run));
			job.getTasks().forEach(task -> tasks.add(task));
		});
		gridRuns.setInput(runs.stream().sorted(TypeUtils.compareReverse(v-> v.getStartTime())).collect(Collectors.toList()));
		gridTasks.setInput(tasks);
	}
	
	/**
	 * A one_time job shows its date; otherwise the cron description with the expression in
	 * parentheses, e.g. "Daily (0 0 9 * * ?)", or the bare expression when the description is
	 * blank.
	 */
	private String getScheduleFrequency(ScheduledJob v) {
		if (v.getScheduleType() == ScheduleType.one_time) {
			return "One time at " + Utils.formatDateTimeForDisplay(v.getOneTimeAt());
		}
		
		String desc = v.getCronDescription();
		return Dtils.isBlank(desc) ? v.getCron() : desc + " (" + v.getCron() + ")";
	}

	private ZonedDateTime getNextRunAt(ScheduledJob v) {
		// Only active cron jobs get a next time; one-time and inactive jobs return null.
		if (v.getScheduleType() == ScheduleType.cron && v.isActive()) {
			try {
				CronTriggerImpl tr = new CronTriggerImpl();
				tr.setCronExpression(v.getCron());
				// Uses a Quartz cron trigger to find the first fire time after now, converting
				// between ZonedDateTime and java.util.Date.
				return TypeUtils.toDateTime(tr.getFireTimeAfter(TypeUtils.toUtilDate(ZonedDateTime.now())));
			} catch (ParseException e) {
				logger.error("Cron parse error " + e.toString());
				return null;
			}
		} else {
			return null;
		}
	}
	
	private void createToolbar(Composite comp) {
		tb = new RfeToolBar(comp);
		// The search box filters only the jobs grid.
		tb.addSearchRows(val-> gridJobs.setSearchRows(val));

		tb.separator();

		tb.buttonNew(() -> addNew());
		tb.buttonEdit(() -> editJob());
		tb.buttonClone(() -> duplicate());
		tb.buttonDelete(() -> delete());
		tb.separator();

		tb.addMenu("Settings", "icons2/gearPlain.png", null, mgr -> {
			// Label and icon are chosen from service.isRunning when the menu is filled.
			mgr.add(Utils.newAction(
				service.isRunning() ? "Pause Scheduler" : "Resume Scheduler", 
				service.isRunning() ?  "suspend_co.gif" : "start_task.gif", 
				() -> toggleScheduler())
			);
			mgr.add("Show Scheduler Info", ()-> showSchedulerInfo());
		});
		
		tb.separator();
		tb.addStatus();
	}

	/**
	 * Pausing needs confirmation and calls service.close; resuming starts the scheduler without
	 * asking.
	 */
	private void toggleScheduler () {
		if (service.isRunning()) {
			if (!Utils.openQuestion("Pause Scheduler?", "No Scheduled Jobs will be executed. Are you sure you want to pause Scheduler? ")) {
				return;
			}
			service.close();
		} else {
			service.startScheduler();
		}
	}
	
	private void showSchedulerInfo () {
		Utils.showLongText("Scheduler Info", service.getSchedulerInfo());
	}
	
	private void delete() {
		// Reports an empty selection in the status bar instead of doing nothing.
		if (gridJobs.getSelections().isEmpty()) {
			messageConsumer.accept(Message.error("Please select one or more jobs to delete it"));
			return;
		}
		deleteJobs();
	}

	private void duplicate() {
		if (gridJobs.getSelections().isEmpty()) {
			messageConsumer.accept(Message.error("Please add or select at least one job before duplicating it"));
			return;
		}
		// Clones every selected job, not just one.
		service.clone(gridJobs.getSelections());
	}
	
	private void editJob() {
		if (gridJobs.getSelections().isEmpty()) {
			messageConsumer.accept(Message.error("Please select a Job to edit it"));
			return;
		}
		
		// With several jobs selected only the one returned by getSelection is edited.
		ScheduledJob job = gridJobs.getSelection();
		ScheduledJobDialog dialog = new ScheduledJobDialog(Utils.getMainShell(), job);
		if (!Utils.isOk(dialog.open())) {
			return;
		}
		// The job saved is the one the dialog returns after OK; cancelling leaves the service
		// untouched.
		service.updateJob(dialog.getJob());
	}

	private void setInput() {
		// Wrapped in syncExec so event handlers as well as the constructor can call it.
		Utils.syncExec(() -> gridJobs.setInput(service.getJobs()));
	}

	private void addNew() {
		// Creation goes through ActionsManager; the new row appears when the ScheduledJob_Added
		// subscription reloads the grid.
		ActionsManager.instance.addNewScheduledJob();
	}
}
