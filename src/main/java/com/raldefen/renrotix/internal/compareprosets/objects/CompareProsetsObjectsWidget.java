/*
 * Shows a grid comparing object-level access across selected profiles and permission sets, lets
 * the user change that access, and saves the changes back to Salesforce. Callers pass the
 * selections through setProsets and setObjects; refresh then fetches the details off the UI thread
 * through the Refresher and builds an ObjectSecurityModel. It then builds the grid on the UI
 * thread, with row, column and data providers that all read that one model. Toolbar and
 * context-menu actions change cells in the model and redraw. Filters narrow the model and refresh
 * the grid, and saveChanges sends the updated permissions and reads back the per-cell results.
 */
package com.raldefen.renrotix.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareprosets.GlobalProsetSecurityHandler;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewMode;
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewSource;
import com.raldefen.renrotix.internal.compareprosets.ProsetPickerMenuHandler;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.ErrorInfo;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CompareProsetsObjectsWidget extends RfeMarginComposite{

	private Connection conn;
	private Composite comp;
	private ObjectSecurityRowProvider rowHeaderProvider;
	private ObjectSecurityColumnProvider colHeaderProvider;
	private ObjectSecurityDataProvider dataProvider;
	private Datagrid grid;
	private ObjectSecurityModel model;
	private List<Proset> selectedProsets;
	/**
	 * Runs the fetch and save work with a progress monitor; both refresh and saveChanges go
	 * through it.
	 */
	private Refresher refresher = new Refresher();
	private RfeToolBar tb;
	private GlobalProsetSecurityHandler handler = new GlobalProsetSecurityHandler();
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private ProsetCompareViewSource viewSource = ProsetCompareViewSource.both;
	/**
	 * Last object search text passed to filterObjects(String), reused when the view mode or source
	 * changes.
	 */
	private String query;
	private boolean highlightDifferences = true;
	/**
	 * Starts empty and is replaced wholesale by setObjects.
	 */
	private List<SobjectSummary> selectedSobjects = new ArrayList<>();

	/**
	 * When the license check fails, only the error text is built, so the toolbar, content area and
	 * grid are never created.
	 */
	public CompareProsetsObjectsWidget(Composite parent, Connection conn, String sobjName) {
		super(parent, SWT.NONE);
		this.conn = conn;
		if(!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Object Security module is available in Enterprise Edition");
			return;
		}
		// A non-blank name preselects that single object; otherwise no objects are selected at
		// construction.
		if(Dtils.isNotBlank(sobjName)) {
			selectedSobjects.add(conn.getSobjectSummary(sobjName));
		}
		createToolbar(this);
		comp = new RfeFillingComposite(this, SWT.NONE);
		createInitialText();
		updateStatus();
	}
	private void createToolbar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(()-> refresh());
		tb.separator();
		// Check states reflect viewMode, viewSource and highlightDifferences as they stand when
		// this builder runs, and each check callback ignores its flag and just switches to its own
		// value.
		tb.addMenu("Filter","icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("All",viewMode == ProsetCompareViewMode.all, checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Modified",viewMode == ProsetCompareViewMode.modified, checked -> changeViewMode(ProsetCompareViewMode.modified));
			mgr.addCheck("Differences",viewMode == ProsetCompareViewMode.difference, checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same",viewMode == ProsetCompareViewMode.same, checked -> changeViewMode(ProsetCompareViewMode.same));
			mgr.addCheck("Errors",viewMode == ProsetCompareViewMode.error, checked -> changeViewMode(ProsetCompareViewMode.error));
			mgr.addCheck("No Access",viewMode == ProsetCompareViewMode.noaccess, checked -> changeViewMode(ProsetCompareViewMode.noaccess));
			mgr.addCheck("Any Access",viewMode == ProsetCompareViewMode.anyaccess, checked -> changeViewMode(ProsetCompareViewMode.anyaccess));
			mgr.addCheck("Create Access",viewMode == ProsetCompareViewMode.create, checked -> changeViewMode(ProsetCompareViewMode.create));
			mgr.addCheck("Edit Access",viewMode == ProsetCompareViewMode.edit, checked -> changeViewMode(ProsetCompareViewMode.edit));
			mgr.addCheck("Delete Access",viewMode == ProsetCompareViewMode.delete, checked -> changeViewMode(ProsetCompareViewMode.delete));
			mgr.addCheck("View All Access",viewMode == ProsetCompareViewMode.viewall, checked -> changeViewMode(ProsetCompareViewMode.viewall));
			mgr.addCheck("Modify All Access",viewMode == ProsetCompareViewMode.modifyall, checked -> changeViewMode(ProsetCompareViewMode.modifyall));
			mgr.addCheck("Any Not Applicable",viewMode == ProsetCompareViewMode.not_applicable, checked -> changeViewMode(ProsetCompareViewMode.not_applicable));
			mgr.separator();
			mgr.addCheck("Both",viewSource.isBoth(), checked -> changeViewSource(ProsetCompareViewSource.both));
			mgr.addCheck("From Org Local",viewSource.isLocal(), checked -> changeViewSource(ProsetCompareViewSource.org_local));
			mgr.addCheck("From Managed Packages",viewSource.isPackaged(), checked -> changeViewSource(ProsetCompareViewSource.packaged));
			mgr.separator();
			mgr.addCheck("Higilight Differences", highlightDifferences, checked-> toggleDifferenceHighlight(checked));
		});
		// Search text goes to separate handlers: the objects box filters rows and the
		// Profiles/Permsets box filters columns.
		tb.addSearch("objects", "Search Objects", "Search Objects", val-> filterObjects(val));
		tb.addSearch("prosets", "Search Profiles/Permsets", "Search Profiles/Permsets", val-> filterPermSets(val));
		tb.separator();
		// Each grant/revoke pair applies one access type to every selected cell through setAccess.
		tb.button("access_create_disabled.png","Revoke Create access",()-> setAccess(ObjectAccessType.create, false));
		tb.button("access_create.png","Grant Create access",()-> setAccess(ObjectAccessType.create, true));
		tb.button("access_read_disabled.png","Revoke Read access",()-> setAccess(ObjectAccessType.read, false));
		tb.button("access_read.png","Grant Read access",()-> setAccess(ObjectAccessType.read, true));
		tb.button("access_update_disabled.png","Revoke Update access",()-> setAccess(ObjectAccessType.update, false));
		tb.button("access_update.png","Grant Update access",()-> setAccess(ObjectAccessType.update, true));
		tb.button("access_delete_disabled.png","Revoke Delete access",()-> setAccess(ObjectAccessType.delete, false));
		tb.button("access_delete.png","Grant Delete access",()-> setAccess(ObjectAccessType.delete, true));
		tb.button("access_viewall_disabled.png","Revoke View All access",()-> setAccess(ObjectAccessType.viewall, false));
		tb.button("access_viewall.png","Grant View All access",()-> setAccess(ObjectAccessType.viewall, true));
		tb.button("access_modifyall_disabled.png","Revoke Modify All access",()-> setAccess(ObjectAccessType.modifyall, false));
		tb.button("access_modifyall.png","Grant Modify All access",()-> setAccess(ObjectAccessType.modifyall, true));
		tb.buttonRevert(null, "Revert selected changes",()-> resetChanges());
		tb.separator();
		tb.buttonSave(()->saveChanges());
		tb.separator();
		tb.addStatus();
	}
	
	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		// grid not created yet; the setting is applied when it is
		if(grid == null) return;
		dataProvider.setHighlightDifferences(highlightDifferences);
		grid.redraw();
	}
	/**
	 * selectedProsets starts null, so setProsets must be called before this. Pending edits are
	 * only discarded after the user confirms.
	 */
	public void refresh() {
		if(selectedProsets.isEmpty()) {
			tb.setStatusError("Please select one or more Profiles/Permsets and try again");
			return;
		}
		if(model != null) {
			if(model.anyUpdated() && !Utils.openQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
		}
		tb.setStatus("Fetching details...");
		refresher.runInExecutingWidget(this, "Fetching Details...", (monitor)-> {
			try {
				// The new model is assigned on the worker side, and the grid is built from it on
				// the UI thread through syncExec.
				model = new ObjectSecurityModel(handler.getObjectSecurityDetails(selectedProsets, selectedSobjects, monitor));
				Utils.syncExec(()-> createGrid(model));
			}catch(Throwable e) {
				// On failure, the content is cleared and grid is nulled so that the grid-guarded
				// actions become no-ops. A null ErrorInfo leaves a blank status and restores the
				// help text instead of an error.
				ErrorInfo info = Utils.processException(null, e);
				Utils.syncExec(()->{
					Utils.disposeChildren(comp);
					grid = null;
					tb.setStatus(info == null ? "" : info.getMessage());
					if(info != null) {
						new ErrorText(comp, info.getMessage());
					}else{
						createInitialText();
					}
				});
			}
		});
	}
	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText("Click Refresh to fetch current assignments for selected (or all if none selected) objects. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}
	/**
	 * Old content is disposed first. Current filters are applied to the model before the providers
	 * are built, so the first paint already shows the filtered rows and columns.
	 */
	private void createGrid(ObjectSecurityModel model) {
		Utils.disposeChildren(comp);
		// Reads the object search text straight from the toolbar rather than from the query field.
		model.filterObjects(viewMode, viewSource, tb.getSearchQuery("objects"));
		model.filterProsets(tb.getSearchQuery("prosets"));
		updateStatus();
		rowHeaderProvider = new ObjectSecurityRowProvider(model);
		colHeaderProvider = new ObjectSecurityColumnProvider(model);
		dataProvider = new ObjectSecurityDataProvider(model);
		dataProvider.setHighlightDifferences(highlightDifferences);
		DatagridOptions options = new DatagridOptions()
				.setRowProvider(rowHeaderProvider)
				.setColumnProvider(colHeaderProvider)
				.setDataProvider(dataProvider)
				.setDefaultColumnHeaderHeight(60)
				.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2())
				.setDebugMenu(false)
				.setEditable(false)
				.setNullString("")
				.setMenuProvider((mgr)-> addMenuItems(mgr))
				.setExportRowHeaderColumnName("Object")
				.setCellPainters(Dtils.mapOf(ObjectSecurityCellLabels.OBJECT_SECURITY_IMAGE, ObjectSecurityUtils.createObjectAccessPainter()));
		grid = new Datagrid(comp, options);
	}
	/**
	 * Adds nothing when no cell is selected. Copying is offered only for exactly one selected
	 * column and when the model has more than one proset, so there is always a target.
	 */
	private void addMenuItems(DatagridMenuRequest req) {
		DatagridSelection sel = grid.getSelection();
		if(!sel.isSelected()) return;
		RfeMenuManager mgr = req.getMenuManager();
		if(sel.getSelectedColumns().size() == 1) {
			if(model.getProsets().size() > 1) {
				mgr.addMenu("Copy Access", null, copyMgr->{
					copyMgr.add("To other Profiles/Permsets", ()-> copyToOthers());
					copyMgr.add("To selected Profiles/Permsets", ()-> copyToSelectFew());
				});
			}
		}
		mgr.addMenu("Open Salesforce UI", null, openMgr->{
			openMgr.add("Profile/Permset View Page", ()-> {
				// Opens one browser page for each selected column. Profiles and permission sets
				// use different page section suffixes.
				for(Integer colIndex : sel.getSelectedColumns()) {
					Proset proset = model.getProset(colIndex);
					if(proset.isProfile()) {
						proset.getConnection().openSalesforcePath(proset.getId() + "?s=ObjectsAndTabs");
					}else {
						proset.getConnection().openSalesforcePath(proset.getId() + "?s=EntityPermissions");
					}
				}
			});
		});
		// The error check and message use the anchor cell where the menu was opened, not the whole
		// selection.
		if(model.hasErrors(req.getAnchorColumn(), req.getAnchorRow())) {
			mgr.add(Utils.newAction("View Errors",()-> Utils.showError("Save Errors", model.getErrors(req.getAnchorColumn(), req.getAnchorRow()).toString())));
		}
	}
	/**
	 * The source is the first selected column. Only the selected rows are copied, and an empty
	 * picker result changes nothing.
	 */
	private void copyToSelectFew() {
		DatagridSelection sel = grid.getSelection();
		Proset from = model.getProset(sel.getSelectedColumns().get(0));
		List<Proset> toCopy = ProsetPickerMenuHandler.getProsetsToCopy(from, model.getProsets());
		if(!toCopy.isEmpty()) {
			model.copyAccess(sel.getSelectedRows(), from, toCopy);
			grid.redraw();
		}
	}
	/**
	 * The first selected column is the source; the model decides which other prosets receive its
	 * access for the selected rows.
	 */
	private void copyToOthers() {
		DatagridSelection sel = grid.getSelection();
		model.copyAccessToOthers(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		grid.redraw();
	}
	/**
	 * tb is null when the license check failed. Before any fetch the status is a count, for
	 * example two selected objects give "2 objects selected".
	 */
	private void updateStatus() {
		if(tb == null) return;
		if(model != null) {
			tb.setStatus(model.getStatus());
		}else {
			tb.setStatus(selectedSobjects.size() + " objects selected");
		}
	}
	/**
	 * Resets every cell in the cross product of selected columns and rows. For example, 2 columns
	 * and 3 rows give 6 resetAssignment calls.
	 */
	public void resetChanges() {
		if(Utils.isDisposed(grid)) return;
		DatagridSelection selection = grid.getSelection();
		for(int i=0; i<selection.getSelectedColumns().size(); i++) {
			for(int j=0; j<selection.getSelectedRows().size(); j++) {
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		grid.redraw();
	}
	
	public void saveChanges() {
		if(grid == null) return;
		// The change list is taken before the confirmation and is the exact set sent to the save
		// call.
		List<ObjectPermission> changes = model.getUpdatedPermissions();
		if(changes.isEmpty()) {
			Utils.showError("No Changes", "No permission changes have been made!");
			return;
		}
		if(Utils.openQuestion("Save Changes", "Are you sure you want to save " + changes.size() + " assignment changes to Salesforce?")) {
			refresher.runInExecutingWidget(this, "Saving Changes...", (monitor)-> {
				monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
				try {
					// Old errors are cleared first, so that after processSaveStatus only errors
					// from this save remain for hasAnyErrors and the red cells.
					model.clearErrors();
					handler.saveObjectSecurityDetails(changes, monitor);
					model.processSaveStatus();
					// The grid refresh and error dialog must run on the UI thread, after the save
					// has finished on the worker.
					Utils.syncExec(()->{
						grid.refresh();
						if(model.hasAnyErrors()) {
							Utils.showError("Error Saving Changes", "There were errors saving the permission changes. Please check the cells highlighted in Red color to know more about individual errors.");
						}
					});
				}catch(Exception e) {
					Utils.handleException(e);
				}
			});
			
		}
	}
	/**
	 * Does nothing until a fetch has built the grid; the search text is not stored for later
	 * rebuilds.
	 */
	public void filterPermSets(String query) {
		if(grid == null) return;
		model.filterProsets(query);
		grid.refresh();
		updateStatus();
	}
	/**
	 * Stores the text so later view mode or source changes filter with the same query.
	 */
	public void filterObjects(String query) {
		this.query = query;
		filterObjects();
	}
	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterObjects();
	}
	private void changeViewSource(ProsetCompareViewSource viewSource) {
		this.viewSource = viewSource;
		filterObjects();
	}
	
	/**
	 * Reapplies all three object filters together, so changing one keeps the others.
	 */
	public void filterObjects() {
		if(grid == null) return;
		model.filterObjects(viewMode, viewSource, query);
		grid.refresh();
		updateStatus();
	}
	/**
	 * Sets one access type on every selected column and row pair, then redraws to show the new
	 * state.
	 */
	public void setAccess(ObjectAccessType type, boolean enabled) {
		if(grid == null) return;
		DatagridSelection selection = grid.getSelection();
		for(int i=0; i<selection.getSelectedColumns().size(); i++) {
			for(int j=0; j<selection.getSelectedRows().size(); j++) {
				model.setPermission(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), type, enabled);
			}
		}
		grid.redraw();
	}
	/**
	 * Stores the caller's list, which refresh reads on the next fetch.
	 */
	public void setProsets(List<Proset> selectedProsets) {
		this.selectedProsets = selectedProsets;
		updateStatus();
	}
	public void setObjects(List<SobjectSummary> selectedSobjects) {
		this.selectedSobjects = selectedSobjects;
		updateStatus();
	}
	
}
