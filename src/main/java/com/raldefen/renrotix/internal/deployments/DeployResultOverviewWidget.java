/*
 * Renders a deployment run as a summary panel: four progress bars for overall status, components,
 * tests and coverage, a caption label under each, and a text area holding a multi-line report. The
 * constructor and setDeploymentRun both store the run and call syncModelToUI, which pushes every
 * value into the controls and then relays them out. createControls must run first because
 * syncModelToUI writes into the widgets it builds.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.widgets.ProgressWidget;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.deployments.model.DeployResultTest;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.raldefen.renrotix.internal.utils.Utils;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DeployResultOverviewWidget extends RfeMarginComposite {

	private DeploymentRun run;

	private ProgressWidget overall, components, tests, coverage;
	private Label lblOverall, lblCompStatus, lblTestStatus, lblCoverageStatus;
	private LongText txtError;

	public DeployResultOverviewWidget(Composite parent, DeploymentRun run) {
		super(parent);
		this.run = run;

		createControls();
		syncModelToUI();
	}

	private void createControls() {
		// Four columns: the four bars fill the first row, the four labels fill the second row in
		// the same order, and the error text spans all four columns in the third.
		setLayout(new GridLayout(4, false));

		overall = new ProgressWidget(this, 250);
		components = new ProgressWidget(this, 250);
		tests = new ProgressWidget(this, 250);
		coverage = new ProgressWidget(this, 250);

		lblOverall = new Label(this, SWT.NONE);
		lblCompStatus = new Label(this, SWT.NONE);
		lblTestStatus = new Label(this, SWT.NONE);
		lblCoverageStatus = new Label(this, SWT.NONE);

		txtError = new LongText(this, true, true, false);
		txtError.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
	}

	public void setDeploymentRun(DeploymentRun run) {
		this.run = run;
		syncModelToUI();
	}

	/**
	 * Does nothing while no run is set, so the controls keep whatever they last showed.
	 */
	private void syncModelToUI() {
		if (run == null) {
			return;
		}

		// Arguments to setProgress follow the order used for components below: total, completed,
		// errors. A run still in progress shows a full purple bar and a completed run a full green
		// one. An error run puts all 100 into the error slot, and any other finished status shows
		// a full orange bar.
		if (!run.getStatus().isFinished()) {
			overall.setColors(ProgressWidget.ColorType.purple, ProgressWidget.ColorType.red);
			overall.setProgress(100, 100, 0);
		} else if (run.getStatus() == DeploymentStatus.completed) {
			overall.setColors(ProgressWidget.ColorType.green, ProgressWidget.ColorType.red);
			overall.setProgress(100, 100, 0);
		} else if (run.getStatus() == DeploymentStatus.error) {
			overall.setColors(ProgressWidget.ColorType.green, ProgressWidget.ColorType.red);
			overall.setProgress(100, 0, 100);
		} else {
			overall.setColors(ProgressWidget.ColorType.orange, ProgressWidget.ColorType.red);
			overall.setProgress(100, 100, 0);
		}

		// A null or zero total is drawn as an empty bar of 100 units; otherwise the real counts
		// are passed through.
		if (Dtils.zeroIfNull(run.getComponentsTotalCount()) == 0) {
			components.setProgress(100, 0, 0);
		} else {
			components.setProgress(run.getComponentsTotalCount(), run.getComponentsCompletedCount(),
					run.getComponentsErrorsCount());
		}

		if (Dtils.zeroIfNull(run.getTestsTotalCount()) == 0) {
			tests.setProgress(100, 0, 0);
		} else {
			tests.setProgress(run.getTestsTotalCount(), run.getTestsCompletedCount(), run.getTestsErrorsCount());
		}

		// Coverage is reduced to pass or fail rather than shown as a ratio: 5 totals with 1 error
		// gives (100, 0, 100), and 5 totals with 0 errors gives (100, 100, 0).
		if (Dtils.zeroIfNull(run.getCoveragesTotalCount()) == 0) {
			coverage.setProgress(100, 0, 0);
		} else if (Dtils.zeroIfNull(run.getCoveragesErrorsCount()) == 0) {
			coverage.setProgress(100, 100, 0);
		} else {
			coverage.setProgress(100, 0, 100);
		}

		lblOverall.setText("Status: " + run.getStatus().getLabel());
		lblCompStatus.setText("Components: " + run.getComponentsLabel());
		lblTestStatus.setText("Tests: " + run.getTestsLabel());
		lblCoverageStatus.setText("Coverage: " + run.getCoverageLabel());
		
		txtError.setText(getSummary());
		
		layout();
	}

	/**
	 * Builds the lines joined by blank lines. The job name and source are read from the
	 * run.getDeployment() snapshot; a run without one shows the job by its Salesforce id alone and no source.
	 */
	private String getSummary() {
		// getSummary is only called from syncModelToUI, which has already returned early on a null
		// run.
		if(run == null) {
			return null;
		}
		List<String> lines = new ArrayList<>();
		lines.add("Status: " + run.getStatus().getLabel());
		lines.add("Operation: " + run.getOperation().getUILabel());
		
		// The snapshot's name is used only when it is set and not blank, with the run's id
		// appended in parentheses.
		if(run.getDeployment() != null && Dtils.isNotBlank(run.getDeployment().getName())) {
			lines.add("Job: " + run.getDeployment().getName() + " (" + run.getSfdcDeploymentId() + ")");
		} else {
			lines.add("Job: " + run.getSfdcDeploymentId());
		}
		
		if(Dtils.isNotBlank(run.getMessage())) {
			lines.add("Error: " + run.getMessage());
		}
		if(run.getDeployment() != null && run.getDeployment().getSource() != null) {
			lines.add("Source/Target: " + getSourceName() +  " to " + Url.getSfdcName(run.getDeployment().getTarget()));
		}

		lines.add("Deployed By: " + run.getCreatedByName());
		if(Dtils.isNotBlank(run.getCanceledByName())) {
			lines.add("Canceled By: " + run.getCanceledByName());
		}
		// Shows an open-ended range while the run has no end time; once both times exist, the
		// elapsed seconds are appended.
		if(run.getEndTime() == null) {
			lines.add("Time: From " + Utils.formatDateTimeForDisplay(run.getStartTime()));
		} else {
			lines.add("Time: From " + Utils.formatDateTimeForDisplay(run.getStartTime()) + " - " + 
					Utils.formatDateTimeForDisplay(run.getEndTime()) + " (" + getElapsedTime(run) + " secs)");
		}
		lines.add("Components: " + run.getComponentsLabel());
		lines.add("Tests: " + run.getTestsLabel());
		lines.add("Coverage: " + run.getCoverageLabel());

		// Lists at most ten tests, each as Class.method (time), ordered with
		// TypeUtils.compareReverse on the time. The stream sorts its own elements, so the run's
		// test list keeps its order.
		if(run.getDeployDetails() != null && !run.getDeployDetails().getTests().isEmpty()) {
			String tests = run.getDeployDetails().getTests().stream()
			.sorted(TypeUtils.compareReverse((DeployResultTest test) -> test.getTime()))
			.limit(10)
			.map(test -> test.getClassName() + "." + test.getMethod() + " (" + test.getTime() + ")")
			.collect(Collectors.joining("\n"));
			lines.add("Top 10 tests by time (ms):\n" + tests);

		}
		
		// Blank lines separate the entries, and trim drops whitespace at both ends of the joined
		// text.
		return Dtils.join(lines, "\n\n").trim();
	}

	/**
	 * Only called when the snapshot's source is non-null. Sources that Url recognises as isSfdc
	 * are shown by connection name, and anything else by its path.
	 */
	private String getSourceName() {
		Url url = new Url(run.getDeployment().getSource());
		return url.isSfdc() ? url.getName() :  url.getPath();
	}
	
	/**
	 * Whole seconds between start and end, made positive with Math.abs: 10:00:00 to 10:01:30 gives
	 * 90. Returns null when the run has not ended.
	 */
	private Integer getElapsedTime(DeploymentRun run) {
		if(run.getEndTime() == null) {
			return null;
		}
		return (int) Math.abs(ChronoUnit.SECONDS.between(run.getStartTime(),  run.getEndTime()));
	}

}
