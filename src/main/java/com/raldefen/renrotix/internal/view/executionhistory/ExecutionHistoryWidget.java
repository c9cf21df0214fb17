/*
 * Shows execution history in a grid, with a preview below that puts the user script and the
 * executed script side by side, and a toolbar for connection filter, search, delete and execute.
 * setGridInput rebuilds the rows from ExecutionHistoryService, filtered by the chosen connection
 * and script type, and then reapplies the search text. It runs at construction, on a connection
 * change and on the ExecutionHistory_Updated and Connections_Updated events. Tracking a selection
 * fills the preview, while opening rows or Copy to Editor hands them to the selection callback. In
 * the Free edition the widget shows only an error text.
 */
package com.raldefen.renrotix.internal.view.executionhistory;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.CodeViewer;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConnOptions;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.event.EventSubscriptions;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.savedscripts.SavedScriptsService;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.renrotix.internal.workspace.ExecutionHistoryService;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ExecutionHistoryWidget extends RfeMarginComposite {

	private CodeViewer txtCodeMain;
	private CodeViewer txtCodeProcessed;

	private ExecutionHistoryService historyService = ExecutionHistoryService.INSTANCE;

	private ScriptType type;

	private EventSubscriptions subs = new EventSubscriptions();
	private Consumer<ExecutionHistoryItem> selectionCallback;
	private DatatableGrid<ExecutionHistoryItem> grid;
	private RfeToolBar tb;
	private Connection conn;

	public ExecutionHistoryWidget(Composite parent, ScriptType type,
			Consumer<ExecutionHistoryItem> selectionCallback) {
		super(parent, SWT.NONE);
		// A parent's disposal releases this widget without calling dispose(); this listener still runs.
		addDisposeListener(e -> subs.unsubscribe());

		// Execution History not supported in Free edition
		if (LicenseLimits.instance.isFree()) {
			new ErrorText(this, "Execution History feature is available in Essential+ editions");
			// Returning here leaves tb, grid and the viewers null; setFilter checks tb for this
			// case.
			return;
		}

		this.type = type;
		this.selectionCallback = selectionCallback;

		// The toolbar must exist before setGridInput runs, because it reads tb.getSearchQuery; the
		// toolbar's search lambda reads grid only when the user types.
		createToolBar(this);

		RfeSash sashForm = new RfeSash(this, SWT.VERTICAL);

		// Create Grid
		createGrid(sashForm);

		// Create Code Viewer
		createCodeViewer(sashForm);

		sashForm.setSizes(255, 123);

		// A null type shows items of all script types.
		setGridInput(type);

		// Both events rebuild the rows and refresh the preview through handleHistoryUpdate.
		subs.subscribe(Events.ExecutionHistory_Updated, event -> handleHistoryUpdate());
		subs.subscribe(Events.Connections_Updated, event -> handleHistoryUpdate());

	}

	/**
	 * The left pane previews the text the user wrote and the right pane the processed script; an
	 * empty right pane means nothing was changed.
	 */
	private void createCodeViewer(RfeSash sashForm) {
		// Code Viewer
		RfeSash sashCodeViewer = new RfeSash(sashForm, SWT.HORIZONTAL);

		Composite compUserScript = new RfeFillingComposite(sashCodeViewer);
		Label lblUserScript = new Label(compUserScript, SWT.NONE);
		lblUserScript.setText("User Script");

		txtCodeMain = new CodeViewer(compUserScript, true, true);

		Composite compExecutedScript = new RfeFillingComposite(sashCodeViewer);
		Label lblExecutedScript = new Label(compExecutedScript, SWT.NONE);
		lblExecutedScript.setText("Executed Script (If empty, same as User Script)");

		txtCodeProcessed = new CodeViewer(compExecutedScript, true, true);

		sashCodeViewer.setSizes(60, 40);
	}

	/**
	 * The open handler sends rows to the selection callback, and the selection handler only
	 * updates the preview.
	 */
	private void createGrid(SashForm sashForm) {
		DatatableOptions<ExecutionHistoryItem> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(this.getClass().getSimpleName());
		options.setMenuHandler(this::addMenuItems);
		options.setOpenHandler(this::handleSelection);
		options.setSelectionHandler(this::handleTrackingSelection);
		options.setStatusConsumer(val -> tb.setStatus(val));
		options.setRecordsPlural("History Items");
		options.setTitle("Execution History");

		options.addColumn("Execution Time", DatatableColType.datetime, 150,
				value -> value.getExecutionDatetime());
		options.addColumn("Connection", DatatableColType.text, 150, value -> value.getConnection());
		options.addColumn("Type", DatatableColType.text, 150,
				value -> value.getType().getLabel());
		// The count includes the current run, so an item with two prior executions shows 3.
		options.addColumn("Executions", DatatableColType.int_, 100,
				value -> value.getPriorExecutions().size() + 1 + "");
		options.addColumn("Text", DatatableColType.text, 1000, value -> value.getText());

		grid = new DatatableGrid<>(sashForm, options);
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);

		// The blank entry is labelled All; a null conn means setGridInput applies no connection
		// filter.
		ComboConns conns = tb.addConnections(null, new ComboConnOptions().setBlankConnectionLabel("All"));
		conns.setConnectionChangeCallback(this::handleConnChange);

		tb.addSearch(val -> grid.setSearchRows(val));

		tb.separator();
		tb.buttonDelete("Delete", "Deletes selected execution history", this::deleteHistoryItem);

		tb.separator();

		tb.addMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", this::executeDefault,
				this::addExecuteOtherMenuItems);

		tb.addStatus();
	}

	private void handleConnChange(Connection conn) {
		this.conn = conn;
		setGridInput(type);
	}

	/**
	 * Passes each opened item to the callback separately; does nothing when no callback was given.
	 */
	public void handleSelection(List<ExecutionHistoryItem> items) {
		if (selectionCallback != null && !items.isEmpty()) {
			for (ExecutionHistoryItem item : items) {
				selectionCallback.accept(item);
			}
		}
	}

	/**
	 * Previews only the first selected item and clears both viewers when the selection is empty.
	 */
	public void handleTrackingSelection(List<ExecutionHistoryItem> items) {
		setPreviewItem(items.isEmpty() ? null : items.get(0));
	}

	@Override
	public void dispose() {
		subs.unsubscribe();
		super.dispose();
	}

	/**
	 * Compares connection names ignoring case and types by equals, then reapplies the toolbar's
	 * search text to the new rows.
	 */
	private void setGridInput(ScriptType type) {
		List<ExecutionHistoryItem> newList = historyService.getHistoryItems().stream()
				.filter(item -> conn == null || item.getConnection().equalsIgnoreCase(conn.getName()))
				.filter(item -> type == null || item.getType().equals(type)).collect(Collectors.toList());

		grid.setInput(newList);
		grid.setSearchRows(tb.getSearchQuery());
		grid.redraw();
	}

	/**
	 * Skips the work once the grid is disposed, then refreshes the preview from whatever stays
	 * selected.
	 */
	private void handleHistoryUpdate() {
		Utils.syncExec(() -> {
			if (!Utils.isDisposed(grid)) {
				setGridInput(type);
				setPreviewItem();
			}
		});
	}

	/**
	 * Adds entries only when a row is selected; Save as Script takes the text of the first
	 * selection only.
	 */
	private void addMenuItems(RfeMenuManager mgr) {
		ExecutionHistoryItem selection = grid.getSelection();
		if (selection != null) {
			mgr.add(Utils.newAction("View Execution Dates",
					() -> Utils.showLongText("Executions", getExecutionDates())));
			mgr.add(Utils.newAction("Copy to Editor", () -> handleSelection(grid.getSelections())));
			mgr.add(Utils.newAction("Save as Script",
					() -> SavedScriptsService.INSTANCE.addNew(null, null, grid.getSelection().getText())));
			mgr.add("Delete", () -> deleteHistoryItem());
			mgr.separator();
			mgr.add(Utils.newAction("Execute", "icons2/Execute.png;icons2/Execute_dark.png", () -> executeDefault()));
			mgr.addMenu("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", this::addExecuteOtherMenuItems);
			mgr.add(new Separator());
		}
	}

	/**
	 * Runs every selected item; the Execute In submenu adds one entry per connection, in the order
	 * sortConnections returns.
	 */
	private void executeDefault() {
		ActionsManager.instance.executeExecutionHistoryItems(grid.getSelections());
	}

	private void addExecuteOtherMenuItems(RfeMenuManager mgrChild) {
		ConnectionService.INSTANCE.sortConnections().forEach(conn -> {
			mgrChild.add(conn.getName(),
					() -> ActionsManager.instance.executeExecutionHistoryItems(conn, grid.getSelections()));
		});
	}

	/**
	 * Lists the latest execution first and then the prior ones in stored order, so prior [t1, t2]
	 * yields lines t0, t1, t2.
	 */
	private String getExecutionDates() {
		List<String> dates = grid.getSelection().getPriorExecutions().stream()
				.map(dt -> Utils.formatDateTimeForDisplay(dt)).collect(Collectors.toList());
		dates.add(0, Utils.formatDateTimeForDisplay(grid.getSelection().getExecutionDatetime()));
		return dates.stream().collect(Collectors.joining("\n"));
	}

	@Override
	public boolean setFocus() {
		return Utils.setFocus(grid);
	}

	/**
	 * After confirmation, removes the items and then selects and previews the first entry of the
	 * service's full, unfiltered list, or clears the preview if nothing is left.
	 */
	public void deleteHistoryItem() {
		List<ExecutionHistoryItem> items = grid.getSelections();
		if (items.isEmpty()) {
			return;
		}

		if (!Utils.openQuestion("Delete selected items?",
				"Are you sure you want to delete selected " + items.size() + " history items?")) {
			return;
		}

		historyService.remove(items);

		List<ExecutionHistoryItem> historyItems = historyService.getHistoryItems();
		if (!historyItems.isEmpty()) {
			grid.setSelection(historyItems.get(0));
			setPreviewItem(historyItems.get(0));
		} else {
			grid.clearSelection();
			setPreviewItem();
		}

		grid.refresh();
	}

	/**
	 * Asks for confirmation only when history is not empty, then refreshes the grid and clears the
	 * preview.
	 */
	public void clearHistory() {
		if (!historyService.getHistoryItems().isEmpty() && Utils.openQuestion("Clear all history items?",
				"This will delete all history items and operation cannot be reverted. Do you wish to proceed and delete all items?")) {
			historyService.clearAll();
			grid.refresh();

			setPreviewItem();
		}
	}

	private void setPreviewItem() {
		setPreviewItem(grid.getSelection());
	}

	public ExecutionHistoryItem getSelection() {
		return grid.getSelection();
	}

	/**
	 * tb is null in the Free edition, so the call is ignored there.
	 */
	public void setFilter(String text) {
		if (tb == null) {
			return;
		}

		tb.setSearchText(text);
		grid.setSearchRows(text);
	}

	/**
	 * Highlights both viewers using the item type's code language and shows a null script as empty
	 * text.
	 */
	private void setPreviewItem(ExecutionHistoryItem item) {
		if (item == null) {
			txtCodeMain.setText("");
			txtCodeProcessed.setText("");
		} else {
			txtCodeMain.setText(item.getType().getCodeLanguage(), Dtils.emptyIfNull(item.getText()));
			txtCodeProcessed.setText(item.getType().getCodeLanguage(),
					Dtils.emptyIfNull(item.getProcessedScript()));
		}
	}
}
