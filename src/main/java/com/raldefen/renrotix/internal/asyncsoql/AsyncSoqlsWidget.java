/*
 * Builds the Async Soqls view: a toolbar over a split pane, with saved Async Soql entries on top
 * and the runs of the selected entries below. Entries come from AsyncSoqlService. They are
 * reloaded into the main grid whenever the service signals a refresh or the connection list
 * changes, and selecting entries rebuilds the runs grid from their run lists. Toolbar buttons and
 * grid menus lead to the same handlers. Each handler checks the selection, then hands off to
 * ActionsManager, calls the service, or starts a background job that returns to the widgets
 * through Utils.syncExec.
 */
package com.raldefen.renrotix.internal.asyncsoql;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.renrotix.internal.asyncsoql.model.AsyncSoqlRun;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.DialogMode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class AsyncSoqlsWidget extends RfeMarginComposite{
	
	private RfeToolBar tb;
	private DatatableGrid<AsyncSoqlEntry> gridMain;
	private DatatableGrid<AsyncSoqlRun> gridRuns;
	
	/**
	 * Source of the entries shown in the main grid and the target of deletes and job refreshes.
	 */
	private AsyncSoqlService service = AsyncSoqlService.instance;

	public AsyncSoqlsWidget(Composite parent) {
		super(parent);
		
		// Without a paid license only an error text is shown and the constructor returns, so this
		// widget then has no toolbar, no grids and no event subscriptions.
		if (!LicenseLimits.instance.isPaid()) {
			@SuppressWarnings("unused")
			ErrorText error = new ErrorText(this, "Async Soqls feature is available in Essential+ editions");
			return;
		}
		
		// Created before the grids, because both grids send their status messages to tb and the
		// handlers report selection errors through it.
		createToolBar(this);
		
		// Create the sash
		RfeSash sash = new RfeSash(this, SWT.HORIZONTAL );
		
		//Add the main grid and details
		createMainGrid(sash);
		
		// Added after the main grid, so it takes the second pane of the sash.
		createRunsGrid(sash);
		
		// Gives the main grid 60 and the runs grid 40, in the order they were added to the sash.
		sash.setSizes(60, 40);
		
		// The event carries a connection, but the handler ignores it and reloads the whole list.
		subs.subscribe(Events.AsyncSoql_Refreshed, e -> handleAsyncSoqlsRefreshed( (Connection) e.getData() ));
		subs.subscribe(Events.Connections_Updated,	event -> handleConnsUpdate() );
		
		// Initial fill, which also selects the first entry when there is one.
		setInput();
	}

	private void handleConnsUpdate() {
		// Reloads through Utils.syncExec, the same route the background jobs below use to get back
		// to the widgets.
		Utils.syncExec(() -> setInput());
	}
	
	/**
	 * Reloads every entry from the service and keeps the current selection. If nothing was
	 * selected and the list is not empty, the first entry is selected; with an empty list and no
	 * selection, null is passed.
	 */
	private void setInput() {
		AsyncSoqlEntry selection = gridMain.getSelection();
		List<AsyncSoqlEntry> entries = service.getAsyncSoqls();
		gridMain.setInput(entries);
		if (selection == null && !entries.isEmpty()) {
			selection = entries.get(0);
		}
		gridMain.setSelection(selection);
	}

	private void handleAsyncSoqlsRefreshed(Connection conn) {
		Utils.syncExec(() -> setInput());
	}

	private void createRunsGrid(RfeSash parent) {
		Composite comp = new RfeFillingComposite(parent);
		new RfeLabel(comp,"Async Soql Runs", "Shows the Async Soql executions of selected Async Soql", true);
		
		DatatableOptions<AsyncSoqlRun> options = new DatatableOptions<>();
		// Status text from this grid shows in the shared toolbar status.
		options.setStatusConsumer( val -> tb.setStatus(val) );
		
		// Each grid gets its own id under this class's simple name: AsyncSoqlsWidget.runs here and
		// AsyncSoqlsWidget.main for the entries.
		options.setTableId( getClass().getSimpleName() + ".runs");
		options.setMenuHandler( mgr -> addRunsMenuItems(mgr));
		options.setShowFilter(false);
		
		options.addColumn("Job Id", DatatableColType.text, 125, v -> v.getJobId());
		options.addColumn("Status", DatatableColType.text, 100, v -> v.getStatus());
		options.addColumn("Executed At", DatatableColType.datetime, 200, v -> v.getSubmittedAt());
		// The parent is filled in by handleSelectionChanged before runs are shown; a run without
		// one yields null for this column.
		options.addColumn("Async Soql Name", DatatableColType.text, 100, v -> v.getParent() == null ? null : v.getParent().getName());
		options.addColumn("Message", DatatableColType.text, 500, v -> v.getMessage());
		
		gridRuns = new DatatableGrid<AsyncSoqlRun>(comp, options);
		
	}
	
	private void addRunsMenuItems(RfeMenuManager mgr) {
		mgr.add("View Run Details", () -> viewJobDetails());
		mgr.add("Cancel Runs", () -> cancelRuns());
	}
	
	/**
	 * Returns null when no connection has the entry's name, and cancelRuns relies on that to skip
	 * such runs.
	 */
	private Connection getConnection(AsyncSoqlEntry entry) {
		return ConnectionService.INSTANCE.getConnectionByName(entry.getConnName());
	}
	
	/**
	 * Same lookup, but it throws a BusinessException naming the connection, for actions that
	 * cannot go on without one.
	 */
	private Connection getRequiredConnection(AsyncSoqlEntry entry) {
		Connection conn = ConnectionService.INSTANCE.getConnectionByName(entry.getConnName());
		if (conn == null) {
			throw new BusinessException("Connection [" + entry.getConnName() + "] not found!");
		}
		
		return conn;
	}
	
	private void cancelRuns() {
		// Only runs whose status is New or Running, in any case, are kept; other selected runs are
		// dropped without notice.
		List<AsyncSoqlRun> inprogress = gridRuns.getSelections().stream().filter( run -> run.isInProgress()).collect(Collectors.toList());
		if (inprogress.isEmpty()) {
			tb.setStatusError("Please select one or more In Progress Runs and try again");
			return;
		}
		
		
		// The count asked about is the in-progress subset, so selecting 5 runs of which 2 are
		// running asks about 2.
		if (!Utils.openQuestion("Cancel Runs?", "Are you sure you want to cancel selected " + inprogress.size() + " Async Soql runs?")) {
			return;
		}
		
		// Each run's entry is looked up by its asyncSoqlId and its connection by name, and runs
		// whose connection no longer exists are skipped.
		Utils.runInJob("Cancelling Async Soqls...", monitor -> {
			for (AsyncSoqlRun run : inprogress) {
				AsyncSoqlEntry entry = service.getAsyncSoql(run.getAsyncSoqlId());
				Connection conn = getConnection(entry);
				if (conn == null) {
					continue;
				}
				
				conn.cancelAsyncSoql(run.getJobId(), monitor);
				// This changes the local status only. After it, isInProgress returns false, so the
				// same run is filtered out of any later cancel.
				run.setStatus("Cancel Requested");
			}
			
			// Rebuilds the runs grid so the new status shows.
			Utils.syncExec(() -> handleSelectionChanged());
		});
	}
	
	private void viewJobDetails() {
		AsyncSoqlRun run = gridRuns.getSelection();
		if (run == null) return;
		
		// Shows, as JSON, the AsyncSoql payload stored on the single selected run.
		Utils.showInfo("Run Details - " + run.getJobId(), JsonMapper.INSTANCE.toJson(run.getExecutedAsyncSoql()));
	}

	private void createMainGrid(Composite parent) {
		Composite comp = new RfeFillingComposite(parent);
		new RfeLabel(comp,"Async Soqls", "", true);
		
		DatatableOptions<AsyncSoqlEntry> options = new DatatableOptions<>();
		options.setStatusConsumer( val -> tb.setStatus(val) );
		
		options.setTableId( getClass().getSimpleName() + ".main");
		// Opening a row does the same as Edit.
		options.setOpenHandler( sels -> edit());
		options.setMenuHandler( mgr -> addMainMenuItems(mgr));
		options.setShowFilter(false);
		
		// Text colour comes from the colour set for the entry's connection.
		options.addColumn("Connection", DatatableColType.text, 150, v -> v.getConnName())
			.setFgColorProvider(v -> ConnectionService.INSTANCE.getConnectionColor( v.getConnName()));
		options.addColumn("Name", DatatableColType.text, 150, v -> v.getName());
		options.addColumn("Source Object", DatatableColType.text, 150, v -> v.getSourceObject());
		options.addColumn("Operation", DatatableColType.text, 100, v -> v.getOperation());
		options.addColumn("Target Object", DatatableColType.text, 150, v -> v.getTargetObject());
		options.addColumn("Upsert Field", DatatableColType.text, 150, v -> v.getTargetExternalIdField());
		options.addColumn("Query", DatatableColType.text, 500, v -> v.getQuery());
		// The three count columns show list sizes, not the list contents.
		options.addColumn("Field Mappings", DatatableColType.text, 75, v -> v.getFieldMapping().size());
		options.addColumn("Value Mappings", DatatableColType.text, 75, v -> v.getValueMapping().size());
		options.addColumn("Runs", DatatableColType.text, 75, v -> v.getRuns().size());
		
		options.setSelectionHandler(sel -> handleSelectionChanged());
		
		gridMain = new DatatableGrid<AsyncSoqlEntry>(comp, options);
	}
	
	/**
	 * Shows the runs of every selected entry in one list; for example, two selected entries with 3
	 * and 2 runs give 5 rows. Each run gets its parent set first, because that link is transient
	 * on the run and the Async Soql Name column reads it.
	 */
	private void handleSelectionChanged() {
		if(!gridMain.isSelected()) gridRuns.setInput(new ArrayList<AsyncSoqlRun>());
		
		List<AsyncSoqlRun> runs = new ArrayList<>();
		gridMain.getSelections().forEach(asoql -> {
			asoql.getRuns().forEach(run -> run.setParent(asoql));
			runs.addAll(asoql.getRuns());
		});
		gridRuns.setInput(runs);
	}
	

	private void addMainMenuItems(RfeMenuManager mgr) {
		mgr.add("New", () -> newAsyncSoql());
		mgr.add("Edit", () -> edit());
		mgr.add("Clone", () -> duplicate());
		mgr.add("Delete", () -> delete());
		mgr.separator();
		mgr.add("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> execute() );
		mgr.add("Query Target Object", () -> queryTargetObject() );
		
	}
	
	/**
	 * Queries the target object for the output fields of the field mappings, followed by those of
	 * the value mappings. For example, outputs Name and Amount with target Account give "select "
	 * + Dtils.toCsv of Name, Amount + " from Account". It throws through getRequiredConnection
	 * when the entry's connection is gone.
	 */
	private void queryTargetObject() {
		if (!gridMain.isSingleSelection()) {
			tb.setStatusError("Please select a single Async Soql record and try again");
			return;
		}
		
		List<String> fields = new ArrayList<>();
		fields.addAll(gridMain.getSelection().getFieldMapping().stream().map( it -> it.getOutputField() ).collect(Collectors.toList()));
		fields.addAll(gridMain.getSelection().getValueMapping().stream().map( it -> it.getOutputField() ).collect(Collectors.toList()));
		String soql = "select " + Dtils.toCsv(fields) + " from " + gridMain.getSelection().getTargetObject();
		
		ScriptExecutor.instance.executeScript("Async Soql", getRequiredConnection(gridMain.getSelection()), soql, ScriptType.non_apex, null);
	}

	private void createToolBar(AsyncSoqlsWidget parent) {
		tb = new RfeToolBar(parent);
		
		// Unlike the event-driven reloads, Refresh also calls service.refreshJobs before
		// reloading.
		tb.buttonRefresh(() -> refresh());
		// The search row setting applies to the main grid only.
		tb.addSearchRows( val -> gridMain.setSearchRows(val));
		tb.separator();
		tb.buttonExecute(() -> execute());
		tb.separator();
		tb.buttonNew(() -> newAsyncSoql());
		tb.buttonEdit(() -> edit());
		tb.buttonClone(() -> duplicate());
		tb.buttonDelete(() -> delete());
	
		tb.separator();
		
		tb.addStatus();
	}

	/**
	 * Needs exactly one selected entry; ActionsManager starts the run itself.
	 */
	private void execute() {
		if (!gridMain.isSingleSelection()) {
			tb.setStatusError("Please select an item and try again");
			return;
		}
		
		ActionsManager.instance.executeAsyncSoql(gridMain.getSelection());
	}

	/**
	 * Accepts any non-empty selection and asks for confirmation with its size before passing all
	 * selected entries to the service.
	 */
	private void delete() {
		if (!gridMain.isSelected() ) {
			tb.setStatusError("Please select one or more items and try again");
			return;
		}
		
		if (!Utils.openQuestion("Delete Async Soqls?", "Are you sure you want to delete selected " + gridMain
				.getSelections().size() + " Async Soqls?")) 	return;
		
		service.delete(gridMain.getSelections());
	}
	

	private void edit() {
		if (!gridMain.isSingleSelection()) {
			tb.setStatusError("Please select an item and try again");
			return;
		}
		
		ActionsManager.instance.editAsyncSoql(gridMain.getSelection());
		
	}
	
	/**
	 * The deepClone copy has a new id and no runs and is opened in add mode, so it is not equal to
	 * the source.
	 */
	private void duplicate() {
		if (!gridMain.isSingleSelection()) {
			tb.setStatusError("Please select an item and try again");
			return;
		}
		
		AsyncSoqlEntry entry = gridMain.getSelection();
		ActionsManager.instance.openAsyncSoqlDialog(entry.deepClone(), DialogMode.add);
	}
	
	private void refresh() {
		// refreshJobs runs inside the job with its progress monitor, and only the grid reload goes
		// through syncExec.
		Utils.runInJob("Refreshing Status...", monitor -> {
			service.refreshJobs(monitor);
			Utils.syncExec( () -> setInput() );
		});
		
	}

	private void newAsyncSoql() {
		ActionsManager.instance.newAsyncSoql( null, null);
	}
}
