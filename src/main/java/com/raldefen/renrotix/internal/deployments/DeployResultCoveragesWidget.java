/*
 * Shows the code coverage entries of a deployment run in a searchable table, with a text preview
 * below it in a sash. An entry with a blank message counts as a success and any message marks a
 * warning. Percent covered comes from the location counts. setInput fills the grid from the run's
 * deploy details, and selecting rows fills the preview with name, coverage and message.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.deployments.model.DeployResultCoverage;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DeployResultCoveragesWidget extends RfeMarginComposite {

	private DeploymentRun run;

	private RfeToolBar tb;

	private Datatable<DeployResultCoverage> grid;

	private LongText txtPreview;

	public DeployResultCoveragesWidget(Composite parent, DeploymentRun run) {
		super(parent);
		this.run = run;
		createToolbar();

		RfeSash sash = new RfeSash(this, DeployResultCoveragesWidget.class.getCanonicalName());
		createGrid(sash);
		createPreview(sash);
		sash.setSizes(3, 1);

		// Needs the grid, so it runs after the sash content is built.
		setInput();
	}

	private void createPreview(RfeSash sash) {
		txtPreview = new LongText(sash, true, true, false);
	}

	private void createGrid(RfeSash sash) {
		DatatableOptions<DeployResultCoverage> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(v -> tb.setStatus(v));
		options.setSelectionHandler(sels -> handleGridSelection());
		options.setRecordsPlural("Coverages");

		// Status depends only on whether the message is blank, not on the percentage.
		options.addColumn("Status", DatatableColType.text, 100,
				v -> Dtils.isBlank(v.getMessage()) ? "Success" : "Warning",
				v -> Dtils.isBlank(v.getMessage()) ? UIResources.getImage("icons2/idle.png")
						: UIResources.getImage("icons2/balloonWarning.png;icons2/balloonWarning_dark.png"));
		options.addColumn("Class", DatatableColType.text, 200, v -> v.getName());
		options.addColumn("% Covered", DatatableColType.percent, 75, v -> getCoveragePercentage(v));
		options.addColumn("Message", DatatableColType.text, 300, v -> v.getMessage());
		options.addColumn("Namespace", DatatableColType.text, 300, v -> v.getNamespace());
		grid = new Datatable<>(sash, options);
	}

	private double getCoveragePercentage(DeployResultCoverage v) {
		// A class with no locations reports 0 instead of computing zero divided by zero, which
		// would give NaN.
		if (v.getLocationsTotalCount() == 0) {
			return 0.0;
		}
		
		// Covered share of locations: 20 total with 5 not covered gives 15 / 20 * 100 = 75.0.
		return ((double) (v.getLocationsTotalCount() - v.getLocationsNotCoveredCount())
				/ v.getLocationsTotalCount()) * 100;
	}

	private void handleGridSelection() {
		// When several entries are selected, their messages are separated by a dashed line.
		txtPreview.setText(grid.getSelections().stream().map(test -> getPreviewMessage(test))
				.collect(Collectors.joining("\n------------------------------------------------\n")));
	}

	private String getPreviewMessage(DeployResultCoverage item) {
		// Produces e.g. "Foo: Coverage: <n>%, Message:" for an entry without a message, because
		// trim removes the trailing space; the number text comes from Utils.formatNumber.
		return new StringBuilder(String.valueOf(Dtils.emptyIfNull(item.getName()))).append(": Coverage: ")
				.append(Utils.formatNumber(getCoveragePercentage(item))).append("%, Message: ").append(Dtils.emptyIfNull(item.getMessage())).toString()
				.trim();
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);
		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}

	private void setInput() {
		if (run == null) {
			return;
		}

		if (run.getDeployDetails() == null) {
			this.grid.setInput(new ArrayList<>());
		} else {
			this.grid.setInput(run.getDeployDetails().getCoverages());
			// The grid ends up with entries sorted by a key of "Success-" or "Error-" plus the
			// class name, so entries with messages group apart from those without.
			this.grid.setInput(run.getDeployDetails().getCoverages().stream()
					.sorted(TypeUtils.compare(v -> new StringBuilder(
							String.valueOf(Dtils.isBlank(v.getMessage()) ? "Success" : "Error")).append("-").append(v.getName())
									.toString()))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Replaces the run and reloads the grid; passing null keeps the rows already shown.
	 */
	public void setDeploymentRun(DeploymentRun run) {
		this.run = run;
		setInput();
	}
}
