/*
 * Shows the execution plans of one SOQL query as an expanded tree table inside a
 * connection-colored container. setInput stores the connection and query and calls execute, which
 * clears the container and asks the connection for the explain result as a background task in an
 * executing widget. The table or an error text is then built on the UI thread through syncExec.
 * The refresh button calls execute again, so every run replaces the whole view, toolbar included.
 * The running flag is set while a run is in progress and is read through isExecuting.
 */
package com.raldefen.renrotix.internal.soqlexplain;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.soqlexplain.model.Note;
import com.raldefen.renrotix.internal.soqlexplain.model.Plan;
import com.raldefen.renrotix.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.renrotix.internal.soqlexplain.model.SoqlExplainPlanEntry;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class SoqlExplainPlanWidget extends RfeFillingComposite {
	private Connection conn; 
	/**
	 * Every view this widget builds is placed in this container, never directly in the widget, so
	 * disposeView can clear all of it at once.
	 */
	private ConnectionColorComposite container = new ConnectionColorComposite(this, conn);
	private String soql;
	private boolean running;

	public SoqlExplainPlanWidget(Composite parent) {
		super(parent);
	}

	/**
	 * The connection must be set on the container before execute runs, because execute immediately
	 * starts a query against conn.
	 */
	public void setInput(Connection conn, String soql) {
		this.conn = conn;
		this.soql = soql;
		
		container.setConnection(conn);
		execute();
	}

	private void execute() {
		// The flag is raised before the old view is disposed, and it is cleared only at the end of
		// the task body, on both the success path and the error path.
		this.running = true;
		// The old table, toolbar or error text is removed first; otherwise a refresh would stack
		// new controls under the old ones.
		disposeView();
		
		Utils.runInExecutingWidget(container, "Getting Soql Plan...", monitor -> {
			try {
				SoqlExplain explainSoql = conn.explainSoql(soql);
				// Each plan is cast to SoqlExplainPlanEntry to build the List type the datatable
				// expects; the widgets themselves are created inside syncExec.
				Utils.syncExec(() -> createContents(explainSoql.getPlans().stream().map(x -> (SoqlExplainPlanEntry) x)
						.collect(Collectors.toList())));
			} catch (Exception e) {
				// Any failure, including one from the explain call, is shown as text inside the
				// container in place of the table.
				Utils.syncExec(() -> createErrorWidget(e));
			}
			
			running = false;
		});
	}

	/**
	 * Builds the toolbar again on each run, because disposeView removes it together with the
	 * table.
	 */
	private void createContents(List<SoqlExplainPlanEntry> plans) {
		createToolBar();
		DatatableOptions<SoqlExplainPlanEntry> options = new DatatableOptions<>();
		// Tree mode is on, and Plan returns its notes from getChildren, so note rows are meant to
		// sit under their plan; expandAll shows them without any clicks.
		options.setChildrenPreKnown(true);
		options.setVirtual(false);
		options.setTree(true);
		options.setEditable(false);
		options.setShowFilter(false);
		
		// Plan rows and note rows share the same columns; each extractor returns null for the kind
		// it does not serve, so plan columns stay blank on note rows and note columns stay blank
		// on plan rows.
		options.addColumn("Plan#", DatatableColType.number, 50,
				x -> !x.isNote() ? (Integer) ((Plan) x).getPlanNumber() : null); 
		options.addColumn("Query Cardinality", DatatableColType.text, 100,
				x -> !x.isNote() ? Utils.toDisplayString(((Plan) x).getCardinality()) : null); 
		options.addColumn("Fields", DatatableColType.text, 200, 
				x -> !x.isNote() ? Dtils.toCsv(((Plan) x).getFields()) : null); 
		options.addColumn("Leading Operation Type", DatatableColType.text, 150,
				x -> !x.isNote() ? Utils.toDisplayString(((Plan) x).getLeadingOperationType()) : null); 
		options.addColumn("Notes", DatatableColType.text, 100,
				x -> !x.isNote() ? ((Plan) x).getNotes().size() + " Notes" : null); 
		options.addColumn("Notes (Description)", DatatableColType.text, 300,
				x -> x.isNote() ? ((Note) x).getDescription() : null); 
		options.addColumn("Notes (Fields)", DatatableColType.text, 200,
				x -> x.isNote() ? Dtils.toCsv(((Note) x).getFields()) : null); 
		options.addColumn("Notes (Object)", DatatableColType.text, 100,
				x -> x.isNote() ? ((Note) x).getTableEnumOrId() : null); 
		options.addColumn("Relative Cost", DatatableColType.text, 150,
				x -> !x.isNote() ? ((Plan) x).getRelativeCost() : null); 
		options.addColumn("Object Cardinality", DatatableColType.text, 100,
				x -> !x.isNote() ? ((Plan) x).getSobjectCardinality() : null); 
		options.addColumn("Object", DatatableColType.text, 150,
				x -> !x.isNote() ? ((Plan) x).getSobjectType() : null); 

		Datatable<SoqlExplainPlanEntry> datatable = new Datatable<>(container, options);
		datatable.setInput(plans);
		datatable.expandAll();
	}

	private void createToolBar() {
		RfeToolBar toolBar = new RfeToolBar(container);
		toolBar.buttonRefresh(this::execute);
		toolBar.separator();
		toolBar.button(null, "View Soql", "Shows the soql", this::viewSoql); 
		toolBar.buttonHelp(() -> Utils.openUrl(
				"https://help.salesforce.com/articleView?id=000199003&language=en_US&type=1")); 
	}

	private void viewSoql() {
		Utils.showLongText("Explained Soql", soql); 
	}

	private void createErrorWidget(Exception e) {
		new ErrorText(container, "Error: " + e.getMessage() + "\n\nSoql:" + soql);
	}

	private void disposeView() {
		Utils.disposeChildren(container);
	}
	
	/**
	 * An empty override disables SWT's subclass check, which would otherwise reject this subclass.
	 */
	@Override
	protected void checkSubclass() {}

	public boolean isExecuting() {
		return running;
	}
}
