/*
 * Shows a toolbar and a grid of deployment records for one connection, laid out in a vertical
 * sash. The constructor first checks a license flag, and only if that passes does it store the
 * connection, build the toolbar and then the grid, and subscribe to field-analysis run events.
 * Each of those events carries an FdaRun and, when it is non-null, leads to the currently selected
 * grid rows being refreshed. Each grid column pulls one named field out of an SfdcRecord.
 */
package com.raldefen.renrotix.internal.deployments.viewdeployments;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.event.Event;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.fielddataanalysis.FdaResultsEditorInput;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class SfdcDeploymentsWidget extends RfeMarginComposite {
	private DatatableGrid<SfdcRecord> gridJobs;
	private RfeToolBar tb;
	private Connection conn;

	public SfdcDeploymentsWidget(Composite parent, Connection conn) {
		super(parent, SWT.NONE);

		// When the license check fails, only an error text is added and the constructor returns,
		// so conn, tb and gridJobs stay null and no event subscriptions are made.
		if (!LicenseLimits.instance.isFieldAnalysisEnabled()) {
			new ErrorText(this, "Field Data Analysis feature is available in Enterprise edition");
			return;
		}

		this.conn = conn;
		// The toolbar is built before the grid, but its search callback reads gridJobs only when a
		// search runs, by which time createControls has set it.
		createToolBar(this);
		createControls();

		// subs comes from the superclass; both handlers use gridJobs, which exists because they
		// are registered only after createControls.
		subs.subscribe(Events.FieldAnalysisRun_Updated, this::handleRunUpdate);
		subs.subscribe(Events.FieldAnalysisRun_UpdatedFinal, this::handleRunUpdateFinal);
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.addConnections(conn);
		tb.addSearch(val -> gridJobs.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}

	public void createControls() {
		SashForm sashMain = new RfeSash(this, SWT.VERTICAL);
		sashMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		createJobsGrid(sashMain);
		sashMain.setWeights(new int[] { 60, 40 });
		setJobsInput();
	}

	// Run Update Handling
	private void handleRunUpdate(Event event) {
		// When a run is updated, refresh the selected rows in the grid
		FdaRun run = (FdaRun) event.getData();
		if (run == null) {
			return;
		}
		// Only the rows currently selected are refreshed, not the whole grid, and the refresh is
		// handed to Utils.syncExec rather than run directly in the handler.
		Utils.syncExec(() -> {
			gridJobs.refresh(gridJobs.getSelection());
		});
	}

	/**
	 * Same behaviour as handleRunUpdate, for the final update of a run.
	 */
	private void handleRunUpdateFinal(Event event) {
		// When a run has finished, refresh the selected rows in the grid
		FdaRun run = (FdaRun) event.getData();
		if (run == null) {
			return;
		}

		Utils.syncExec(() -> {
			gridJobs.refresh(gridJobs.getSelection());
		});
	}

	private void handleJobSelection(List<FdaJob> sels) {
		if (sels == null || sels.isEmpty()) {
			return;
		}

	}

	// Grid - Jobs
	private void setJobsInput() {
	}

	private void createJobsGrid(SashForm parent) {
		Composite comp = new RfeMarginComposite(parent, SWT.NONE);
		DatatableOptions<SfdcRecord> options = new DatatableOptions<>();
		options.setShowFilter(false);
		// The table id is the class's canonical name, so every instance of this widget shares it.
		options.setTableId(getClass().getCanonicalName());
		options.setOpenHandler(val -> openResult());

		options.addColumn("Id", DatatableColType.text, 500, val -> val.getId());
		options.addColumn("Name", DatatableColType.text, 500, val -> val.getString("ChangeSetName"));
		// CheckOnly true is shown as Validate and false as Deploy.
		options.addColumn("Type", DatatableColType.text, 500,
				val -> val.getBoolean("CheckOnly") ? "Validate" : "Deploy");
		options.addColumn("Status", DatatableColType.text, 500, val -> val.getString("Status"));
		options.addColumn("Start At", DatatableColType.datetime, 200, val -> val.getString("StartDate"));
		options.addColumn("Completed At", DatatableColType.datetime, 200, val -> val.getString("CompletedDate"));
		options.addColumn("Test Level", DatatableColType.text, 200, val -> val.getString("TestLevel"));
		options.addColumn("Error Status", DatatableColType.text, 200, val -> val.getString("ErrorStatusCode"));
		options.addColumn("Error Message", DatatableColType.text, 200, val -> val.getString("ErrorMessage"));
		// Number and datetime columns are fed the field's string value; Tests Total is the only
		// column read with getInteger.
		options.addColumn("Comps Total", DatatableColType.number, 200, val -> val.getString("NumberComponentsTotal"));
		options.addColumn("Comps Success", DatatableColType.number, 200,
				val -> val.getString("NumberComponentsDeployed"));
		options.addColumn("Comps Errors", DatatableColType.number, 200, val -> val.getString("NumberComponentErrors"));

		options.addColumn("Tests Enabled", DatatableColType.boolean_, 200, val -> val.getBoolean("RunTestsEnabled"));
		options.addColumn("Tests Total", DatatableColType.number, 200, val -> val.getInteger("NumberTestsTotal"));
		options.addColumn("Tests Success", DatatableColType.number, 200,
				val -> val.getString("NumberTestsCompleted"));
		options.addColumn("Tests Errors", DatatableColType.number, 200, val -> val.getString("NumberTestErrors"));

		options.addColumn("Deployed Via", DatatableColType.text, 200, val -> val.getString("Type"));
		// The dotted field name reads Name from the related CanceledBy record.
		options.addColumn("Cancelled By", DatatableColType.text, 200, val -> val.getString("CanceledBy.Name"));
		gridJobs = new DatatableGrid<>(comp, options);
		gridJobs.setLayoutData(Utils.newGridDataFilling());

	}

	private void openResult() {
	}

	/**
	 * A run that analyzed zero records gets an error in the toolbar status instead of a results
	 * view.
	 */
	private void openResult(FdaRun run) {
		if (run.getRecordsAnalyzed() == 0) {
			tb.setStatusError("Selected Run analyzed 0 Records hence results are not available");
			return;
		}

		ActionsManager.instance.openWidget(new FdaResultsEditorInput(run));
	}

}
