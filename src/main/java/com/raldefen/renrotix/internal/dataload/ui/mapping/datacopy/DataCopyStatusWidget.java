/*
 * A composite that shows the per-object progress of a data copy run in a table and keeps it
 * current by polling. The constructor builds the toolbar and the table, loads the run once
 * synchronously, and then starts a background job. Every five seconds the job re-reads the run
 * file on the UI thread, stopping once the run reports finished or the job is cancelled. dispose
 * cancels the job. Each refresh replaces the run field and shows the objects of the first step's
 * data copy configuration.
 */
package com.raldefen.renrotix.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;

public class DataCopyStatusWidget extends RfeMarginComposite {

	private RfeToolBar tb;
	private Datatable<DataCopyObject> grid;
	private DataloadRun run;
	/**
	 * The path is captured once from the initial run. Later refreshes replace run but keep reading
	 * this same file.
	 */
	private String runFile;
	private Job job;

	public DataCopyStatusWidget(Composite parent, DataloadRun run) {
		super(parent);
		this.run = run;
		this.runFile = run.getDataload_run_file();
		createToolBar(this);
		createDatatable(this);

		// The first load happens synchronously, before the job starts, so the table is filled
		// immediately rather than after the first poll.
		refresh();

		job = Utils.runInJob("DataCopyStatus", this::runRefreshJob);
	}

	// Re-reads the run file every 5 seconds until the run finishes or the job is cancelled.
	private void runRefreshJob(IProgressMonitor monitor) {
		while (!monitor.isCanceled()) {
			// The status is read from the run object that refresh last loaded. So after a refresh
			// that sees a finished run, the loop sleeps once more and then exits on the next
			// check.
			if (run.getStatus().isFinished()) {
				return;
			}
			// syncExec runs the refresh on the UI thread, where the table can be touched, and
			// blocks this job until that refresh is done.
			Utils.syncExec(() -> refresh());
			Dtils.sleepMs(5000L);
		}
	}

	@Override
	public void dispose() {
		// Cancelling only marks the monitor. The loop notices it at its next check, which can be
		// up to five seconds later.
		job.cancel();
		super.dispose();
	}

	private void createDatatable(Composite parent) {

		DatatableOptions<DataCopyObject> options = new DatatableOptions<>();
		options.setShowFilter(false); // don't show the filter
		options.setTableId(getClass().getCanonicalName());

		options.addColumn("Source Object", DatatableColType.text, 200, v -> v.getSource_sobject());
		options.addColumn("Target Object", DatatableColType.text, 200, v -> v.getTarget_sobject());
		options.addColumn("Total Records", DatatableColType.int_, 200, v -> v.getTotal_records_count());
		options.addColumn("Copy Marked Records", DatatableColType.int_, 200, v -> v.getCopy_marked_records_count());
		options.addColumn("Success Records", DatatableColType.int_, 200, v -> v.getSuccess_records_count());
		options.addColumn("Error Records", DatatableColType.int_, 200, v -> v.getError_records_count());
		// A row is coloured as an error when its error count is above zero. A value that does not
		// parse counts as 0 and gets no colour.
		options.setBgColorProvider(v -> Dtils.parseInt(v.getError_records_count(),0)>0? UIResources.getColorError():null);

		grid = new Datatable<>(parent, options);
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(this::refresh);
		tb.separator();
		// This lambda refers to grid, which is created after the toolbar. That works only because
		// the lambda runs later, when a search is entered.
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}

	private void refresh() {
		run = DataloadService.INSTANCE.readDataloadRun(this.runFile);
		// Only step 0 is shown, so the run's dataload must have at least one step that has a data
		// copy configuration.
		grid.setInput(run.getDataload().getSteps().get(0).getDatacopy_config().getObjects());
	}
}
