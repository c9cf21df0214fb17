/*
 * Main view for turning actions on or off. Refresh has the handler read the current state in the
 * background, then builds a model and a datagrid from it. Tool bar callbacks change the active
 * flag of the selected rows, and save sends changes through the handler in a background job. Named
 * states are saved, loaded and deleted through the handler. The model and grid stay null until a
 * refresh succeeds, and most callbacks check for that before acting.
 */
package com.raldefen.renrotix.internal.actionstoggler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridFixedColumnsDataProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.metadata.actionstoggler.model.ActionsSavedState;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ActionsTogglerWidget extends ConnectionColorComposite implements ActionsTogglerToolBarCallback {

	private ActionsTogglerToolBar toolBar;
	private Composite cmpContent;
	private ActionsTogglerRowHeaderProvider rowHeaderProvider;
	private ActionsTogglerDataProvider dataProvider;
	private Datagrid datagrid;
	private ActionsTogglerModel model;
	private ExecutingWidget executingWidget;
	private ActionsTogglerHandler handler;
	private Connection conn;
	
	/**
	 * If the edition check fails, the constructor returns before the tool bar and content area
	 * exist.
	 */
	public ActionsTogglerWidget(Composite parent, Connection conn) {
		super(parent, conn);
		this.conn = conn;
		handler = new ActionsTogglerHandler(conn);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		setLayout(Utils.newGridLayout(1, 3, 5));
		
		// Check if restricted to this edition
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Actions toggler is not available in this edition");
			return;
		}
		
		// The widget passes itself as the callback, so tool bar actions come back to the methods
		// below.
		toolBar = new ActionsTogglerToolBar(this, conn, this);
		
		cmpContent = new Composite(this, SWT.NONE);
		cmpContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		cmpContent.setLayout(Utils.newGridLayout(1, 0, 0));
		
		LongText text = new LongText(cmpContent, true, true, false);
		text.setText("Click Refresh icon to fetch current enablements.\n\n"
				+ "Note that for Orgs with many Triggers, Validation Rules, Workflow Rule and/or Flows, it may take a while to load all details. "
				+ "You can speed up the process by retrieving only the items you are looking for using filters");
		
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public void refresh(ActionsTogglerFilters filters) {
		// Before anything is fetched again, unsaved edits need confirmation. Then the old retrieve
		// directory is deleted, and the model and grid are dropped so grid callbacks do nothing
		// until the new grid is built.
		if (model != null) {
			if (model.anyUpdated() && 
					!Utils.openQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
			Dtils.deleteDirQuietly(model.getRetrieveDir());
			model = null;
			datagrid = null;
		}
		
		toolBar.setStatus("Fetching current enablements...");

		// The content area shows a progress widget while the handler reads.
		Utils.createControls(cmpContent, comp -> new ExecutingWidget(comp, "Fetching current enablements...", null));
		
		// The handler result is moved onto the UI thread. The disposal check covers the view being
		// closed while the read was running.
		Consumer<ActionsTogglerModel> onSuccess = model -> Utils.syncExec(() -> {
			if (Utils.isDisposed(cmpContent)) {
				return;
			}
			Utils.disposeChildren(cmpContent);
			createGrid(model);
			cmpContent.layout();
		});
		
		// An error clears the content area and reports the message in the status label as well as
		// through handleException.
		Consumer<Exception> onError = e -> Utils.syncExec(() -> {
			if (Utils.isDisposed(cmpContent)) {
				return;
			}
			toolBar.setStatus("Error: " + e.getMessage());
			
			Utils.disposeChildren(cmpContent);
			cmpContent.layout();
			
			Utils.handleException(e);
		});
		
		handler.readCurrentState(filters, onSuccess, onError);
	}

	private void createGrid(ActionsTogglerModel model) {
		
		// initInitialState must run before filter so that sorting and snapshots exist. The search
		// text already in the tool bar is then applied again.
		model.initInitialState();
		
		this.model = model;
		model.filter(toolBar.getPermSetSearch());
		
		toolBar.setStatus("Fetched " + model.getTypeCountString());
		
		rowHeaderProvider = new ActionsTogglerRowHeaderProvider(model);
		dataProvider = new ActionsTogglerDataProvider(model);

		DatagridOptions options = new DatagridOptions()
				.setIncludeRowHeaderInExport(false)
				.setRowProvider(rowHeaderProvider)
				.setDataProvider(dataProvider)
				.setNullString("")
				.setEditable(false)
				.setMenuProvider(this::addMenuItems);
		

		// Names and widths are matched by position, so both lists must keep the same ten entries
		// in the same order.
		DatagridFixedColumnsDataProvider col = 
				new DatagridFixedColumnsDataProvider(options, 
						Dtils.listOf("Active", "Type", "Object", "Label", "Name", "Description", "Created By", "Created At", "Modified By", "Modified At"), 
						Dtils.listOf(50, 120, 200, 300, 300, 400, 100, 200, 100, 200));
		
		options.setColumnProvider(col);

		datagrid = new Datagrid(cmpContent, options);
	}

	private void addMenuItems(DatagridMenuRequest req) {
		RfeMenuManager mgr = req.getMenuManager();
		// "View Errors" is offered only when the menu has a non-negative anchor row and that row
		// has save errors.
		if (req.getAnchorRow() >= 0) {
			if (model.hasErrors(req.getAnchorRow())) {
				mgr.add("View Errors", () -> Utils.showError("Save Errors", model.getErrors(req.getAnchorRow()).toString()));
			}
		}

		// Selected rows are resolved when the menu is built, so the menu action works on that
		// snapshot of the selection.
		List<ActionsTogglerItem> selections = getSelections();
		
		if (req.getSelection().isSelected()) {
			mgr.add("View In Salesforce", () -> viewInSalesforce(selections));
		}
	}
	
	private void viewInSalesforce(List<ActionsTogglerItem> selections) {
		for (ActionsTogglerItem item : selections) {
			// Each item with an id opens its own path, "/" followed by the id; items without an id
			// are skipped.
			if (item.getId() != null) {
				conn.openSalesforcePath("/" + item.getId());
			}
		}
	}
	
	/**
	 * Selected row numbers index the model's filtered view, so they go through getItem rather than
	 * the full list.
	 */
	private List<ActionsTogglerItem> getSelections() {
		return datagrid.getSelection().getSelectedRows().stream()
				.map(rowIndex -> model.getItem(rowIndex))
				.collect(Collectors.toList());
	}

	@Override
	public void markEnabled() {
		setSelectionAccess(true);
	}


	@Override
	public void markDisabled() {
		setSelectionAccess(false);
	}
	
	private void setSelectionAccess(boolean enabled) {
		// Edits are ignored when there is no grid yet, or while a save's progress widget is still
		// shown.
		if (datagrid == null || !Utils.isDisposed(executingWidget)) {
			return;
		}
		datagrid.getSelection().getSelectedRows().forEach(row -> {
			model.getItem(row).setActive(enabled);
		});
		datagrid.redraw();
	}

	@Override
	public void resetChanges() {
		if (Utils.isDisposed(datagrid) || !Utils.isDisposed(executingWidget)) {
			return;
		}
		// Each selected row returns to its snapshot flag; redraw shows the change without a
		// rebuild.
		datagrid.getSelection().getSelectedRows().forEach(row -> model.reset(row));
		datagrid.redraw();
	}

	@Override
	public void saveChanges() {
		if (datagrid == null) {
			return;
		}
		if (!model.anyUpdated()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}
		
		if (!Utils.openQuestion("Save Changes", "Are you sure you want to save assignment changes to Salesforce?")) {
			return;			
		}

		// Stored in a field so setSelectionAccess and resetChanges can ignore edits until the save
		// finishes.
		executingWidget = new ExecutingWidget(cmpContent, "Saving Changes...", null);
		cmpContent.layout();
		
		// Deployment runs in a background job, and all grid updates go back through syncExec.
		conn.runInJob("Saving assignment changes...", monitor -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			
			try {
				// Errors from a previous save are cleared first, so only this deploy's row errors
				// remain afterwards.
				model.clearErrors();
				DeployResult result = handler.deployChanges(model, monitor);
				if (result.isSuccess()) {
					Utils.syncExec(() -> {
						// Even after a successful deploy, individual rows may carry errors. Those
						// keep their updated flag and are reported after the grid refresh.
						model.clearUpdateFlags();
						datagrid.refresh();
						if (model.hasAnyErrors()) {
							Utils.showError("Error Saving Changes", "There were errors saving the enablement changes. Please check the rows highlighted in Red color to know more about individual errors.");
						}
					});
				} else {
					// On failure the update flags stay as they were, so the same changes can be
					// saved again.
					Utils.showError("Error while saving changes", result.getErrorDetails());
				}
			} catch (Exception e) {
				Utils.handleException(e);
			}
			
			// Runs after both success and failure, removing the progress widget and re-enabling
			// edits.
			Utils.syncExec(() -> {
				Utils.dispose(executingWidget);
				cmpContent.layout();
			});
		});
	}

	@Override
	public void filter(String query) {
		if (datagrid == null) {
			return;
		}
		model.filter(query);
		datagrid.refresh();
	}

	@Override
	public void saveCurrentState() {
		if (model == null) {
			return;
		}
		// A blank or cancelled name saves nothing.
		String name = Utils.openInput("Name", "Enter name to save current Actions enablement state as:");
		if (Dtils.isBlank(name)) {
			return;
		}
		handler.saveState(name, model);
	}
	
	@Override
	public void loadState() {
		if (model == null) {
			return;
		}

		List<ActionsSavedState> states = handler.getSavedStates();
		if (states.isEmpty()) {
			Utils.showError("No Saved States", "There are no saved states!");
			return;
		}

		ListSelectionOptions<ActionsSavedState> options = new ListSelectionOptions<>();
		options.setAvailableItems(states);
		// The list allows only a single choice, so the first element of the selection is the
		// chosen state.
		options.setMulti(false);

		ListSelectionDialog2<ActionsSavedState> dialog = new ListSelectionDialog2<>(Utils.getMainShell(),
				"Select State to load",
				"Select a stage and press okay. The enablement state will be importated into current view.", 
				options);

		if (!Utils.isOk(dialog.open())) {
			return;
		}
		
		// The handler writes the saved state into the current model, and refresh shows it.
		handler.loadState(dialog.getSelection().get(0).getName(), model);
		datagrid.refresh();
	}

	@Override
	public void manageStates() {
		List<ActionsSavedState> states = handler.getSavedStates();
		if (states.isEmpty()) {
			Utils.showError("No Saved States", "There are no saved states!");
			return;
		}
		
		ManageActionsTogglerStatesDialog dialog = new ManageActionsTogglerStatesDialog(Utils.getMainShell(), handler);
		
		if(!Utils.isOk(dialog.open())) {
			return;
		}
		// Only the names of the chosen states go to the handler for deletion.
		handler.deleteStates(dialog.getSelection().stream().map(val -> val.getName()).collect(Collectors.toList()));
	}

	@Override
	public void showOnlyUpdated(boolean selected) {
		if (datagrid == null) {
			return;
		}
		// setShowOnlyUpdated rebuilds the model's view, and the grid refresh then shows the new
		// rows.
		model.setShowOnlyUpdated(selected);
		datagrid.refresh();
	}

}
