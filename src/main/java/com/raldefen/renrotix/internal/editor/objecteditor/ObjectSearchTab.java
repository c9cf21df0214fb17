/*
 * Runs a SOSL global search over one sobject and shows the matches in a SoqlDatagrid. The
 * constructor either shows a fixed message (edition not licensed, or object not searchable) or
 * adds a search toolbar and a hint. A search clears the view, shows an executing widget and runs
 * the query in a connection job. The results are then handed back to the UI thread, where a
 * no-results message, a highlighted grid or the error text replaces the executing widget. comp
 * hosts one view control at a time, and disposeViewControls swaps them. Most callbacks of the
 * toolbar interface do nothing here or report false.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.Searcher;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDataGridOptions;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagridToolbarCallback;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ObjectSearchTab extends Composite implements SoqlDatagridToolbarCallback {

	private Connection connection;
	private SobjectDetails sobject;
	private Composite comp;
	private SearchToolbar toolbar;
	private ExecutingWidget executingWidget;
	private SoqlDatagrid soqlDatagrid;
	private LongText txtMessage;

	public ObjectSearchTab(Composite parent, Connection connection, SobjectDetails sobject) {
		super(parent, SWT.NONE);

		this.connection = connection;
		this.sobject = sobject;

		setLayout(Utils.newGridLayout(1, 0, 0));

		comp = new Composite(this, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		comp.setLayout(Utils.newGridLayout(1, 0, 0));

		// The license check comes first, so an unlicensed edition sees that message even for a
		// searchable object. In both message branches toolbar stays null.
		if (!LicenseLimits.instance.isGlobalSearchEnabled()) {
			createErrorMessageControl("Object search is available in Essential+ editions");
		} else if (!sobject.isSearchable()) {
			createErrorMessageControl(sobject.getLabel() + " doesn't support searching data");
		} else {
			toolbar = new SearchToolbar(comp, this);
			toolbar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			String msg = "Enter any keywords and press Enter or click on refresh icon to search.\n\n"
					+ "This searches this object globally across all records as same as Salesforce Global Search. Note that it searches only in Searchable fields in this object.";
			// The hint is an ordinary message control, so the first search disposes it with the
			// other view controls.
			createMessageControl(msg, false);
		}
	}

	@Override
	public void searchRows(String query, boolean force) {
		// The license check runs before the blank check, so it applies even to an empty query.
		LicenseLimits.instance.ensureCanPerformGlobalSearch();

		if (Dtils.isBlank(query)) {
			return;
		}
		// Clears any earlier message or grid so that only the executing widget sits in comp while
		// the job runs.
		disposeViewControls();
		executingWidget = new ExecutingWidget(comp, "Executing...", () -> {
			System.out.print("");
		});

		comp.layout();

		// The job body runs off the UI thread, and every widget change inside it goes through
		// Utils.syncExec.
		connection.runInJob("Searching in " + sobject.getName(), monitor -> {
			monitor.beginTask("Search for " + query, IProgressMonitor.UNKNOWN);

			List<SobjectField> fields = sobject.getFields();
			// The query selects every field of the object. For Account with fields Id and Name, a
			// search for X becomes find {"<escaped X>"} returning Account(Id, Name).
			String sosl = "find {\"" + ExecutionUtils.escapeSosl(query) + "\"} returning " + sobject.getName() + "("
					+ fields.stream().map(fld -> fld.getName()).collect(Collectors.joining(", ")) + ")";

			try {
				SoslQueryState state = connection.executeSosl(new SoslQueryState().setSosl(sosl), monitor);
				if (state.getResults().isEmpty()) {
					Utils.syncExec(() -> {
						toolbar.setStatus("");
						disposeViewControls();
						createMessageControl("Search returned no records", false);
					});
				} else {
					// Only the first record set is read, matching the single object named in the
					// returning clause.
					SfdcRecordSet recordSet = state.getResults().get(0);

					Searcher searcher = new Searcher(true);
					searcher.setQuery(query);

					// Marks the cells in every field of the set that match the query text, before
					// the grid shows them.
					recordSet.highlightIfMatches(searcher, recordSet.getFields());

					Utils.syncExec(() -> {
						disposeViewControls();
						toolbar.setStatus("Search matched " + recordSet.getRecords().size() + " records");
						createDataGrid();
						// The record set is passed with an empty query string.
						soqlDatagrid.setNewInput(connection, "", recordSet);
						comp.layout();
					});
				}

			} catch (Exception e) {
				// Any exception from building or running the query swaps the executing widget for
				// its message shown as an error.
				Utils.syncExec(() -> {
					disposeViewControls();
					createErrorMessageControl(e.getMessage());
					comp.layout();
				});
			}
		});
	}

	private void createErrorMessageControl(String msg) {
		createMessageControl(msg, true);
	}

	/**
	 * Each call creates a new LongText in comp and overwrites txtMessage. A null foreground keeps
	 * SWT's default colour for non-error text.
	 */
	private void createMessageControl(String msg, boolean error) {
		txtMessage = new LongText(comp, false, true, false);

		txtMessage.setText(msg);
		txtMessage.setForeground(error ? UIResources.getColorErrorFg() : null);

		comp.layout();
	}

	/**
	 * The fields keep pointing at the disposed widgets afterwards; they are only reassigned when a
	 * new control is created.
	 */
	private void disposeViewControls() {
		Utils.dispose(executingWidget);
		Utils.dispose(txtMessage);
		Utils.dispose(soqlDatagrid);

	}

	private void createDataGrid() {
		soqlDatagrid = new SoqlDatagrid(comp, new SoqlDataGridOptions().setShowToolbar(true).setFormView(false));
		soqlDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	/**
	 * Results arrive in one set and isNextBatchAvailable reports false, so paging, query viewing
	 * and error viewing have nothing to act on.
	 */
	@Override
	public void fetchNextBatch(int batches) {

	}

	@Override
	public void viewQuery() {

	}

	@Override
	public void viewError() {

	}

	@Override
	public boolean isExecuting() {
		return false;
	}

	@Override
	public boolean isNextBatchAvailable() {
		return false;
	}

	@Override
	public boolean isExecutionError() {
		return false;
	}

	@Override
	public boolean isValidInputSet() {
		return false;
	}

	@Override
	public boolean isEditingAllowed() {
		return false;
	}

	/**
	 * Re-runs the search with the toolbar's current text, and shows a dialog instead when the text
	 * is empty.
	 */
	@Override
	public void refresh() {
		if (toolbar.getSearchText().isEmpty()) {
			Utils.showError("Search Text is Blank", "Please enter search text and try again");
		} else {
			searchRows(toolbar.getSearchText(), true);
		}
	}

	@Override
	public void togglePin(boolean pinned) {

	}

	/**
	 * toolbar is null when the constructor showed a message, and focus then falls back to the
	 * composite.
	 */
	@Override
	public boolean setFocus() {
		if (toolbar != null) {
			return toolbar.setFocus();
		} else {
			return super.setFocus();
		}
	}

	@Override
	public void toggleCols() {

	}

	/**
	 * Column search is forwarded only once a search has created a grid.
	 */
	@Override
	public void searchColumns(String query, boolean force) {
		if (soqlDatagrid != null) {
			soqlDatagrid.searchColumns(query, force);
		}

	}

	@Override
	public boolean isRefreshing() {
		return false;
	}

	@Override
	public void toggleView() {
		soqlDatagrid.toggleView();
	}

	@Override
	public void toggleDiff(boolean value) {

	}

	@Override
	public void executeIn(Connection conn) {

	}

	@Override
	public void save() {

	}

	@Override
	public boolean isToggleView() {

		return false;
	}

	@Override
	public void toggleChildRecords(boolean selected) {

	}

	/**
	 * Deletion is not carried out here; it is reported as a status error.
	 */
	@Override
	public void deleteMarkSelectedRecords() {
		Utils.setStatusError("Delete is not supported in Data Search");
	}

	@Override
	public void addPreviewMenuItems(String sobjName, RfeMenuManager mgr) {

	}

}
