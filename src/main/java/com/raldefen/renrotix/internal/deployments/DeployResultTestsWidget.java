/*
 * Shows a run's test results in a table above a preview pane that holds the message and stack
 * trace of the selected rows. A toolbar on top offers row search and a status line fed by the
 * table. The table and the preview share a sash split 3:1, and setDeploymentRun swaps the run and
 * reloads the table rows.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.deployments.model.DeployResultTest;
import com.raldefen.renrotix.internal.deployments.model.DeploymentRun;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class DeployResultTestsWidget extends RfeMarginComposite {

	private DeploymentRun run;

	private Datatable<DeployResultTest> grid;
	private LongText txtPreview;
	private RfeToolBar tb;

	public DeployResultTestsWidget(Composite parent, DeploymentRun run) {
		super(parent);
		this.run = run;

		// The toolbar is built before the grid so that tb exists when the grid's status consumer
		// fires. The search callback reads grid only when it is used, after createGrid has set it.
		createToolbar();

		RfeSash sash = new RfeSash(this, DeployResultTestsWidget.class.getCanonicalName());

		createGrid(sash);
		createPreview(sash);
		sash.setSizes(3, 1);
		
		setInput();
	}

	private void createPreview(RfeSash sash) {
		txtPreview = new LongText(sash, true, true, false);
	}

	private void createGrid(RfeSash sash) {
		DatatableOptions<DeployResultTest> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName());

		options.setStatusConsumer(status -> tb.setStatus(status));
		options.setSelectionHandler(selections -> handleGridSelection());
		
		options.setRecordsPlural("Tests");
		
		// The Status column takes both its text and its icon from isSuccess.
		options.addColumn("Status", DatatableColType.text, 100, 
				test -> test.isSuccess() ? "Success" : "Error",
				test -> test.isSuccess() ? UIResources.getImage("icons2/idle.png") : UIResources.getImage("icons2/notificationError.png")
				);
		options.addColumn("Class", DatatableColType.text, 200, test -> test.getClassName());
		options.addColumn("Method", DatatableColType.text, 200, test -> test.getMethod());
		options.addColumn("Message", DatatableColType.text, 300, test -> test.getMessage());
		options.addColumn("Time (ms)", DatatableColType.number, 100, test -> test.getTime());
		options.addColumn("See all Data", DatatableColType.boolean_, 50, test -> test.isSeeAllData());
		options.addColumn("Stacktrace", DatatableColType.text, 300, test -> test.getStacktrace());
		
		grid = new Datatable<>(sash, options);
	}
	
	private void handleGridSelection() {
		// Several selected tests are joined by a dashed separator line, and an empty selection
		// clears the preview.
		txtPreview.setText(grid.getSelections().stream().map(test -> getTestPreviewMessage(test)).collect(Collectors.joining("\n------------------------------------------------\n")));
	}

	private String getTestPreviewMessage(DeployResultTest test) {
		// A null message or stack trace becomes empty, and trim removes the newline left over when
		// the stack trace is missing.
		return (test.getClassName() + "." + test.getMethod() + ": " + Dtils.emptyIfNull(test.getMessage()) + "\n"  + Dtils.emptyIfNull(test.getStacktrace())).trim();
	}

	private void createToolbar() {
		tb = new RfeToolBar(this);

		tb.addSearchRows(val -> grid.setSearchRows(val));
		tb.separator();
		tb.addStatus();
	}

	private void setInput() {
		// A run without deploy details shows an empty table. The run itself must not be null.
		if(run.getDeployDetails() == null) {
			grid.setInput(new ArrayList<>());
		} else {
			grid.setInput(run.getDeployDetails().getTests());
		}
	}
	
	public void setDeploymentRun(DeploymentRun run) {
		this.run = run;
		setInput();
	}
}
