/*
 * Shows the per-component results of a deployment run in a searchable table, with a text preview
 * below it in a sash. setInput copies the run's components into the grid sorted by status and full
 * name. Selecting rows fills the preview with each component's location and problem. A null run
 * leaves the grid as it is, and a run without deploy details shows an empty table.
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
import com.raldefen.renrotix.internal.deployments.model.DeployResultComponent;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DeployResultComponentsWidget extends RfeMarginComposite {

	private DeploymentRun run;

	private RfeToolBar tb;

	private Datatable<DeployResultComponent> grid;

	private LongText txtPreview;

	public DeployResultComponentsWidget(Composite parent, DeploymentRun run) {
		super(parent);
		this.run = run;
		// The toolbar is built first; its search callback and the grid's status callback each read
		// the other field only when they fire, after both exist.
		createToolbar();

		RfeSash sash = new RfeSash(this, DeployResultComponentsWidget.class.getCanonicalName());
		createGrid(sash);
		createPreview(sash);
		// Grid and preview split the sash space three to one.
		sash.setSizes(3, 1);

		// Runs last because it needs the grid.
		setInput();
	}

	private void createPreview(RfeSash sash) {
		txtPreview = new LongText(sash, true, true, false);
	}

	private void createGrid(RfeSash sash) {
		DatatableOptions<DeployResultComponent> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName());
		options.setStatusConsumer(v -> tb.setStatus(v));
		// Any selection change rebuilds the whole preview from the current selections.
		options.setSelectionHandler(sels -> handleGridSelection());
		options.setRecordsPlural("Components");

		options.addColumn("Status", DatatableColType.text, 100, v -> v.isSuccess() ? "Success" : "Error",
				v -> v.isSuccess() ? UIResources.getImage("icons2/idle.png")
						: UIResources.getImage("icons2/notificationError.png"));
		options.addColumn("Component Type", DatatableColType.text, 125, v -> v.getComponentType());
		options.addColumn("Full Name", DatatableColType.text, 200, v -> v.getFullName());
		options.addColumn("Problem", DatatableColType.text, 200, v -> getProblem(v));
		options.addColumn("File Name", DatatableColType.text, 200, v -> v.getFileName());
		// Shows line and column as, for example, "12:5".
		options.addColumn("Location", DatatableColType.text, 50,
				v -> new StringBuilder(String.valueOf(v.getLineNumber())).append(":").append(v.getColumnNumber())
						.toString());
		options.addColumn("Created", DatatableColType.boolean_, 50, v -> v.isCreated());
		options.addColumn("Updated", DatatableColType.boolean_, 50, v -> v.isChanged());
		options.addColumn("Deleted", DatatableColType.boolean_, 50, v -> v.isDeleted());
		grid = new Datatable<>(sash, options);
	}

	private String getProblem(DeployResultComponent v) {
		List<String> values = new ArrayList<>();
		// Skips blank parts so no separator dangles: type "Error" with problem "Missing field"
		// gives "Error: Missing field", and a problem alone gives just the problem.
		if (Dtils.isNotBlank(v.getProblemType())) {
			values.add(v.getProblemType());
		}

		if (Dtils.isNotBlank(v.getProblem())) {
			values.add(v.getProblem());
		}

		return Dtils.join(values, ": ");
	}

	private void handleGridSelection() {
		// When several components are selected, their messages are separated by a dashed line.
		txtPreview.setText(grid.getSelections().stream().map(test -> getPreviewMessage(test))
				.collect(Collectors.joining("\n------------------------------------------------\n")));
	}

	private String getPreviewMessage(DeployResultComponent comp) {
		// Gives e.g. "ApexClass:Foo/classes/Foo.cls (12:5)" with the problem on the next line;
		// trim drops the trailing newline when the problem is empty.
		return new StringBuilder(String.valueOf(comp.getComponentType())).append(":").append(comp.getFullName())
				.append("/").append(comp.getFileName()).append(" (").append(comp.getLineNumber()).append(":")
				.append(comp.getColumnNumber()).append(")\n").append(Dtils.emptyIfNull(comp.getProblem())).toString()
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
			this.grid.setInput(run.getDeployDetails().getComponents().stream()
					.sorted(TypeUtils.compare(
							v -> new StringBuilder(String.valueOf(v.isSuccess() ? "Success" : "Error")).append("-")
									.append(v.getFullName()).toString()))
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
