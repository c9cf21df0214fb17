/*
 * Builds a grid editor for bulk assigning permsets, permset groups or perm lics to chosen users,
 * the kind picked by the ProsetType mode. Refresh fetches current assignments for the users given
 * to setUsers through ProsetHandler callbacks. It then replaces the placeholder in comp with a
 * Datagrid whose row, column and data providers all read one PermAssignerDataModel. Toolbar
 * buttons mark selected cells assigned or unassigned or reset them in the model. Save runs the
 * handler's save in a background job, then clears update flags and shows per-cell errors.
 */
package com.raldefen.renrotix.internal.bulkassigner.permsets;

import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ProsetHandler;
import com.raldefen.renrotix.internal.connection.model.PermAssignmentInfo;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PermsetAssignerWidget extends RfeMarginComposite {
	
	/**
	 * Source of the ProsetHandler and of the background job that saveChanges runs.
	 */
	private Connection conn;
	private ProsetHandler prosetHandler;
	
	/**
	 * Holds the placeholder text, the fetch spinner and later the grid; refresh and createGrid
	 * dispose its children and refill it while the toolbar stays.
	 */
	private Composite comp;
	
	// Grid components
	private PermAssignerRowHeaderProvider rowHeaderProvider;	
	private PermAssignerColumnHeaderProvider colHeaderProvider;
	private PermAssignerDataProvider dataProvider;
	private Datagrid datagrid;
	private PermAssignerDataModel model; 
	
	private ExecutingWidget executingWidget;
	
	/**
	 * Chooses which handler fetch and save methods run: permset, permset group, and any other mode
	 * falls to the perm lic methods.
	 */
	private ProsetType mode;
	
	/**
	 * Stays null when the edition check in the constructor fails.
	 */
	private RfeToolBar tb;
	
	/**
	 * Starts empty, so refresh reports an error until setUsers supplies users.
	 */
	private List<UserRecord> selectedUsers = new ArrayList<>();

	
	public PermsetAssignerWidget(Composite parent, Connection conn, ProsetType mode) {
		super(parent, SWT.NONE);  
		
		this.conn = conn;
		this.mode = mode;
		this.prosetHandler = conn.getProsetHandler();

		// Returning here leaves tb and comp null and shows only the error text.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, mode.getLabel() + " assigner is not available in this edition");
			return;
		}
		createToolbar(this);
		
		// Comp is for initial message and error message, created separately so that we can drop it
		// after data fetch without toolbar and show grid components 
		comp = new RfeFillingComposite(this, SWT.NONE);
		
		LongText text = new LongText(comp, true, true, false);
		text.setText("Click Refresh icon to fetch Users and current assignments.\n\n" 
				+ "Note that for Orgs with many Users and " 
				+ mode.getLabel() + " assignments, it may take a while to load all details");
		
	}
	
	
	private void createToolbar(Composite comp) {
		tb = new RfeToolBar(comp);
		
		// The toolbar refresh passes a null group to the handler fetch.
		tb.buttonRefresh(() -> refresh(null));

		// createGrid reads these searches back by key, so the keys must match its getSearchQuery
		// calls.
		tb.addSearch("users", "Filter Users", "Filter users", val -> filterUsers(val));
		tb.addSearch("prosets", "Filter Permsets", "Filter Perm Sets", val -> filterPermSets(val));

		tb.separator();
		tb.button("access_none4.png", "Unassign selected cells", () -> markUnassigned());
		tb.button("icons2/idle.png", "Assign selected cells", 
			() -> markAssigned());
		tb.button("icons2/undo.png;icons2/undo_dark.png", "Resets the changes to selected cells", 
			() -> resetChanges());
		
		tb.separator();
		tb.buttonSave(() -> saveChanges());

		tb.separator();
		tb.addStatus();
	}

	
	public void refresh(ProsetGroup group) {
		
		// Refresh resets existing state, so ask the user first when there are unsaved changes
		if (model != null && model.anyUpdated()) {
			if (!Utils.openQuestion("Changes Pending", 
						"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
		}

		if (selectedUsers.isEmpty()) {
			tb.setStatusError("Please select one or more Users using 'Select Users' button above and try again.");
			return;
		}

		tb.setStatus("Fetching current assignments...");
		Utils.createControls(comp, comp -> new ExecutingWidget(comp, "Fetching current assignments...", null));
		// Clearing datagrid makes edit, filter and save calls return early while the fetch runs;
		// the spinner made above is not kept in executingWidget.
		datagrid = null;
		
		// Both callbacks do their UI work through syncExec and skip it if comp was disposed before
		// the result came.
		Consumer<PermAssignmentInfo> onSuccess = (assigns) -> {
			Utils.syncExec(() -> {
				if (Utils.isDisposed(comp)) {
					return;
				}
				
				// Removes the spinner so the grid takes its place.
				Utils.disposeChildren(comp);
				createGrid(assigns);
				comp.layout();
			});
		};
		
		Consumer<Exception> onError = (e) -> {
			Utils.syncExec(() -> {
				if (Utils.isDisposed(comp)) {
					return;
				}

				tb.setStatus("Error: " + e.getMessage());
				// On failure comp is left empty and datagrid stays null, so edits stay disabled
				// until a later refresh succeeds.
				Utils.disposeChildren(comp);
				comp.layout();

				Utils.handleException(e);
			});						
		};

		if (mode.isPermset()) {
			prosetHandler.getPermsetAssignments(group, selectedUsers, onSuccess, onError);
		} else if (mode.isPermsetGroup()) {
			prosetHandler.getPermsetGroupsAssignments(group, selectedUsers, onSuccess, onError);
		} else {
			prosetHandler.getPermLicAssignments(group, selectedUsers, onSuccess, onError);			
		}
	}
	
	
	private void createGrid(PermAssignmentInfo assignmentInfo) {
		// A fresh model is built from the selected users and the fetched sets and assignments,
		// dropping any earlier edits.
		model = new PermAssignerDataModel(mode, selectedUsers, assignmentInfo.getPermSets(), assignmentInfo.getAssignments());
		
		// Reapplies search text typed before the grid existed, since filterUsers and
		// filterPermSets ignore input while datagrid is null.
		model.filterUsers(tb.getSearchQuery("users"));
		model.filterProsets(tb.getSearchQuery("prosets"));
		
		tb.setStatus("Fetched " + model.getUsers().size() + 
				" Users, " + model.getPermSets().size() + " " + mode.getLabelPlural());
		
		rowHeaderProvider = new PermAssignerRowHeaderProvider(model);
		colHeaderProvider = new PermAssignerColumnHeaderProvider(model);
		dataProvider = new PermAssignerDataProvider(model);
		
		DatagridOptions options = new DatagridOptions()
				.setExportRowHeaderColumnName("User")
				.setRowProvider(rowHeaderProvider)
				.setColumnProvider(colHeaderProvider)
				.setDataProvider(dataProvider)
				.setDefaultColumnHeaderHeight(40)
				.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2());

		// Adds View Errors to the context menu only when the anchor cell holds save errors.
		options.setMenuProvider((menuReq) -> {
			if (model.hasErrors(menuReq.getAnchorColumn(), menuReq.getAnchorRow())) {
				menuReq.getMenuManager().add(Utils.newAction("View Errors", 
					() -> Utils.showError("Save Errors", model.getErrors(menuReq.getAnchorColumn(), 
							menuReq.getAnchorRow()).toString())));
			}
		});
		
		datagrid = new Datagrid(comp, options);				
		
		// The data provider is built before the grid it needs, so it is linked afterwards.
		dataProvider.setDatagrid(datagrid);
	}
	
	
	public void markAssigned() {		
		setSelectionAccess(AssignType.assigned);
	}


	public void markUnassigned() {
		setSelectionAccess(AssignType.unassigned);
	}

	
	private void setSelectionAccess(AssignType type) {
		// Ignored until a grid exists and while a save's executing widget is still showing.
		if (datagrid == null || !Utils.isDisposed(executingWidget)) {
			return;
		}
		
		DatagridSelection selection = datagrid.getSelection();
		
		// Applies the type to every selected column and row pair, columns passed first; for
		// example 2 columns and 3 rows give 6 setAssignment calls.
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.setAssignment(selection.getSelectedColumns().get(i), 
					selection.getSelectedRows().get(j), type);
			}
		}
		
		// Redraw shows the changed cells without refetching.
		datagrid.redraw();
	}
	

	public void resetChanges() {
		if (Utils.isDisposed(datagrid) || !Utils.isDisposed(executingWidget)) {
			return;
		}
		
		DatagridSelection selection = datagrid.getSelection();
		
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.resetAssignment(selection.getSelectedColumns().get(i), 
					selection.getSelectedRows().get(j));
			}
		}
		
		datagrid.redraw();
	}
	
	
	public void saveChanges() {
		if (datagrid == null) {
			return;
		}
		
		if (! model.anyUpdated()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}
		
		if (! Utils.openQuestion("Save Changes", "Are you sure you want to save assignment changes to Salesforce?")) {
			return;
		}
		
		// Kept in executingWidget so marking and resetting cells is blocked until the save ends.
		executingWidget = new ExecutingWidget(comp, "Saving Changes...", null);
		comp.layout();
		
		// The save runs as a job, and every widget change in it goes back through syncExec.
		conn.runInJob("Saving assignment changes...", (monitor) -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			
			try {
				// Drops errors from a previous save so only this run's errors are highlighted.
				model.clearErrors();
				
				if (mode.isPermset()) {
					prosetHandler.savePermsetAssigns(model, monitor);
				} else if (mode.isPermsetGroup()) {
					prosetHandler.savePermsetGroupAssigns(model, monitor);
				} else {
					prosetHandler.savePermLicAssigns(model, monitor);
				}
				
				Utils.syncExec(() -> {
					// Update flags are cleared even when some cells failed; those failures show
					// through the error state instead.
					model.clearUpdateFlags();
					Utils.dispose(executingWidget);
					comp.layout();
					
				    datagrid.refresh();
				    
				    if (model.hasAnyErrors()) {
				    	Utils.showError("Error Saving Changes", 
				    			"There were errors saving the assignment changes. " +
				    			"Please check the cells highlighted in Red color " +
				    			"to know more about individual errors.");
				    }
				});
            } catch (Exception e) {
            	// On an exception the update flags are kept, so the changes stay pending and Save
            	// can be retried.
            	Utils.handleException(e);

            	Utils.syncExec(() -> {
					Utils.dispose(executingWidget);
					comp.layout();
            	});
            }			
		});
	}

	
	public void filterUsers(String query) {
		if (datagrid == null) {
			return;
		}
		
		model.filterUsers(query);
		datagrid.refresh();
	}

	
	public void filterPermSets(String query) {
		if (datagrid == null) {
			return;
		}
		
		model.filterProsets(query);
		datagrid.refresh();
	}

	
	/**
	 * Stores the caller's list itself; it takes effect on the next refresh.
	 */
	public void setUsers(List<UserRecord> selectedUsers) {
		this.selectedUsers = selectedUsers;
	}

}
