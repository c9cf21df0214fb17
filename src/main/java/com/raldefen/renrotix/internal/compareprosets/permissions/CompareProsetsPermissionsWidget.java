/*
 * Hosts the permission-assignment comparison view. A toolbar drives refresh, filtering, assigning,
 * unassigning, reverting and saving over a grid whose row, column and data providers all read one
 * PermissionsSecurityModel. Callers set the profiles/permsets with setProsets and call init.
 * Refresh then fetches assignments in the background through the Refresher and rebuilds the grid
 * on the UI thread. Filter mode, search text and highlighting live in fields, so they survive each
 * rebuild and are reapplied in createGrid, while grid-dependent actions return early until the
 * first fetch succeeds.
 */
package com.raldefen.renrotix.internal.compareprosets.permissions;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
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
import com.raldefen.renrotix.internal.compareprosets.ProsetPickerMenuHandler;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.renrotix.internal.compareprosets.permissions.model.PermissionsAssignment;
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

public class CompareProsetsPermissionsWidget extends RfeMarginComposite implements Initable {

	/**
	 * Container that holds either the hint text, an error text or the grid; createGrid disposes
	 * its children before building a new grid.
	 */
	private Composite comp;
	private PermissionsSecurityRowProvider rowProvider;
	private PermissionsSecurityColumnProvider colProvider;
	private PermissionsSecurityDataProvider dataProvider;
	private PermissionsSecurityModel model;
	private Datagrid grid;
	private RfeToolBar tb;
	private List<Proset> selectedProsets = new ArrayList<>();
	private GlobalProsetSecurityHandler handler = new GlobalProsetSecurityHandler();
	private Refresher refresher = new Refresher();
	/**
	 * The view mode and query persist across refreshes, and createGrid reapplies them to each new
	 * model.
	 */
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private String query;
	private boolean highlightDifferences = true;
	/**
	 * Ensures the contents are built only once, even if init is called repeatedly.
	 */
	private boolean initDone;

	public CompareProsetsPermissionsWidget(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(Utils.newGridLayout(1, 3, 5));
	}

	@Override
	public void init() {
		if (!initDone) {
			createContents();
			initDone = true;
		}
	}
	
	private void createContents() {
		// When the edition does not allow this feature, only an error text is shown, and neither
		// the toolbar nor comp is created.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Permissions security is not available in this edition");
			return;
		}
		createToolBar();
		comp = new RfeFillingComposite(this);
		createInitialText();
		layout();
	}

	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText("Click Refresh to fetch current assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");		
	}
	
	private void createToolBar() {
		tb = new RfeToolBar(this);
		tb.buttonRefresh(this::refresh);
		tb.separator();
		// Each entry ignores its checked flag and always switches to its own mode, so choosing the
		// current mode leaves it selected.
		tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr->{
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all, checked-> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Modified", viewMode == ProsetCompareViewMode.modified, checked-> changeViewMode(ProsetCompareViewMode.modified));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference, checked-> changeViewMode(ProsetCompareViewMode.difference));			
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same, checked-> changeViewMode(ProsetCompareViewMode.same));
			mgr.addCheck("Errors", viewMode == ProsetCompareViewMode.error, checked-> changeViewMode(ProsetCompareViewMode.error));
			mgr.addCheck("Assigned", viewMode == ProsetCompareViewMode.assigned, checked-> changeViewMode(ProsetCompareViewMode.assigned));
			mgr.addCheck("Unassigned", viewMode == ProsetCompareViewMode.unassigned, checked-> changeViewMode(ProsetCompareViewMode.unassigned));
			mgr.separator();
			mgr.addCheck("Higilight Differences", highlightDifferences, checked-> toggleDifferenceHighlight(checked));
		});
		// The two searches are keyed "fields" and "prosets", and createGrid later reads the
		// prosets query back by that key.
		tb.addSearch("fields", "Search Permissions", "Searches for permissions and shows the matching items", val->filterEntities(val));
		tb.addSearch("prosets", "Search Profiles/Permsets", "", this::filterProsets);
		tb.separator();		
		tb.button("access_none4.png", null, this::markUnassigned);
		tb.button("icons2/idle.png", null, this::markAssigned);
		tb.buttonRevert("", "Revert changes from selected cells", this::resetChanges);
		tb.separator();
		tb.buttonSave(this::saveChanges);
		tb.separator();
		tb.addStatus();
	}

	/**
	 * The value is stored even when there is no grid yet, so the next createGrid applies it.
	 */
	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences  = highlightDifferences;
		if (grid == null) return;
		dataProvider.setHighlightDifferences(highlightDifferences);
		grid.redraw();
		
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterEntities();
	}

	public void filterEntities(String query) {
		// A null query becomes "", and the query is lowercased so the model can match it without
		// regard to case.
		this.query = Dtils.emptyIfNull(query).toLowerCase();
		filterEntities();
	}

	/**
	 * Filters the model first, then refreshes the grid so row counts match, then updates the
	 * status from the filtered model.
	 */
	private void filterEntities() {
		if (grid == null) return;
		model.filterFields(viewMode, query);
		grid.refresh();
		updateStatus();
	}

	/**
	 * Unlike field filtering, this does not update the status text.
	 */
	public void filterProsets(String query) {
		if (grid == null) return;
		model.filterProsets(query);
		grid.refresh();
	}

	public void refresh() {
		if (selectedProsets.isEmpty()) {
			tb.setStatusError("Please select one or more Profiles/Permsets and try again");
			return;
		}
		// Asks for confirmation only when the current model holds unsaved edits; declining keeps
		// them and skips the fetch.
		if (model != null && model.anyUpdated() && !Utils.openQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
		}
		tb.setStatus("Fetching current assignments...");
		refresher.runInExecutingWidget(this, "Fetching Current assignments...", monitor->{
			try {
				// The proset list attached to the result is taken from selectedProsets before the
				// fetch starts.
				List<Proset> prosetsFetched = Dtils.listOf(selectedProsets);				
				GlobalPermissionsAccessInfo info = handler.getSystemAppPermissionAssignments(selectedProsets, monitor);
				info.setProsets(prosetsFetched);
				// The fetch runs off the UI thread, so building the grid is handed to the UI
				// thread with syncExec.
				Utils.syncExec(()-> createGrid(info));
			} catch (Exception e) {
				// When processing yields no error info, the hint text is shown again instead of an
				// error.
				ErrorInfo info = Utils.processException(null, e);
				Utils.syncExec(()->{
					if (info != null) {
						new ErrorText(comp, info.getMessage());
					} else {
						createInitialText();
					}
					
				});
				
			}
		});
	}

	/**
	 * The filters are applied to the new model before the providers and grid are created, so the
	 * first paint already shows the filtered rows and columns.
	 */
	private void createGrid(GlobalPermissionsAccessInfo info) {
		Utils.disposeChildren(comp);
		model = new PermissionsSecurityModel(info);
		model.filterFields(viewMode, query);
		model.filterProsets(tb.getSearchQuery("prosets"));
		updateStatus();
		rowProvider = new PermissionsSecurityRowProvider(model);
		colProvider = new PermissionsSecurityColumnProvider(model);
		dataProvider = new PermissionsSecurityDataProvider(model);		
		dataProvider.setHighlightDifferences(highlightDifferences);
		DatagridOptions options = new DatagridOptions()
				.setRowProvider(rowProvider)
				.setColumnProvider(colProvider)
				.setDataProvider(dataProvider)
				.setMenuProvider(this::addMenuItems)
				.setDefaultColumnHeaderHeight(60)
				.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2());
		// Wraps addMenuItems, which returns early when nothing is selected, so a right-clicked
		// cell with errors still offers View Errors in that case.
		options.setMenuProvider(menuReq->{
			addMenuItems(menuReq);
			if (!grid.getSelection().isSelected() && model.hasErrors(menuReq.getAnchorColumn(), menuReq.getAnchorRow())) {
				menuReq.getMenuManager().add(Utils.newAction("View Errors", ()->Utils.showError("Save Errors", model.getErrors(menuReq.getAnchorColumn(), menuReq.getAnchorRow()).toString())));
			}			
		});
		grid = new Datagrid(comp, options);
		// The grid only exists after construction, so it is handed to the data provider
		// afterwards.
		dataProvider.setDatagrid(grid);
	}

	private void updateStatus() {
		tb.setStatus(model.getStatus());
	}

	public void markAssigned() {
		setSelectionAccess(AssignType.assigned);
	}
	
	public void markUnassigned() {
		setSelectionAccess(AssignType.unassigned);
	}
	
	/**
	 * Applies the type to every selected column and row pair; for example, 2 columns and 3 rows
	 * give 6 setAssignment calls. It is skipped while a fetch or save is running.
	 */
	private void setSelectionAccess(AssignType type) {
		if (grid == null || refresher.isRunning()) return;
		DatagridSelection selection = grid.getSelection();
		for (int i=0; i < selection.getSelectedColumns().size(); i++) {
			for (int j=0; j < selection.getSelectedRows().size(); j++) {
				model.setAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), type);				
			}
		}
		grid.redraw();
	}
	
	public void resetChanges() {
		// Reverts each selected column and row pair in the same way as setSelectionAccess, with
		// the same guard against running during a fetch or save.
		if (Utils.isDisposed(grid) || refresher.isRunning()) return;
		DatagridSelection selection = grid.getSelection();
		for (int i=0; i < selection.getSelectedColumns().size(); i++) {
			for (int j=0; j < selection.getSelectedRows().size(); j++) {
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));				
			}
		}
		grid.redraw();
	}
	
	
	public void saveChanges() {
		if (grid == null) return;
		// The list of changed assignments is captured on the UI thread before the background save
		// uses it.
		List<PermissionsAssignment> updated = model.getUpdated();
		if (updated.isEmpty()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}
		if (!Utils.openQuestion("Save Changes", "Are you sure you want to save "+updated.size()+" assignment changes to Salesforce?")) return;
		comp.layout();
		
		refresher.runInExecutingWidget(this, "Saving assignment changes...", monitor->{
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// Old errors are cleared first, so hasAnyErrors afterwards reports only failures
				// from this save.
				model.clearErrors();
				handler.saveSystemAppPermissionAssignments(updated, monitor);
				Utils.syncExec(()->{
					// Update flags are cleared on the UI thread after the save call returns, and
					// errors recorded by the save stay on the model for the red highlighting.
					model.clearUpdateFlags();
					grid.refresh();
					if (model.hasAnyErrors()) {
						Utils.showError("Error Saving Changes", "There were errors saving the assignment changes. "
								+ "Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
				
			} catch (Exception e) {
				Utils.handleException(e);
			}
		});
	}
	
	/**
	 * Only stores the list; nothing is fetched until refresh is called.
	 */
	public void setProsets(List<Proset> selectedProsets) {
		this.selectedProsets = selectedProsets;
	}

	private void addMenuItems(DatagridMenuRequest req) {
		DatagridSelection sel = grid.getSelection();
		if (!sel.isSelected()) return;
		RfeMenuManager mgr = req.getMenuManager();
		
		// Copying needs exactly one source column and at least one other proset in the model to
		// copy to.
		if (sel.getSelectedColumns().size() == 1 && model.getProsets().size() > 1) {
			mgr.addMenu("Copy Access", null, copyMgr->{
				copyMgr.add("To other Profiles/Permsets", ()-> copyToOthers());
				copyMgr.add("To selected Profiles/Permsets", ()-> copyToSelectFew());
			});
		}
		mgr.addMenu("Open Salesforce UI", null, openMgr->{
			openMgr.add("Profile/Permset View Page", ()-> {
				for (Integer colIndex: sel.getSelectedColumns()) {
					Proset proset = model.getProset(colIndex);
					// Profiles and permsets open different setup sections, chosen by the query
					// parameter appended to the record id.
					if (proset.isProfile()) {
						proset.getConnection().openSalesforcePath(proset.getId()+"?s=ObjectsAndTabs");
					} else {
						proset.getConnection().openSalesforcePath(proset.getId()+"?s=EntityPermissions");
					}
				}
				
			});
		});
		// Errors are looked up for the anchor cell, the one under the pointer, not for the whole
		// selection.
		if (model.hasErrors(req.getAnchorColumn(), req.getAnchorRow())) {
			mgr.add(Utils.newAction("View Errors", ()->Utils.showError("Save Errors", model.getErrors(req.getAnchorColumn(), req.getAnchorRow()).toString())));
		}
	}

	/**
	 * The first selected column is the source, and the picker chooses the targets; an empty choice
	 * changes nothing.
	 */
	private void copyToSelectFew() {
		DatagridSelection sel = grid.getSelection();
		Proset from = model.getProset(sel.getSelectedColumns().get(0));
		List<Proset> toCopy = ProsetPickerMenuHandler.getProsetsToCopy(from, model.getProsets());
		if (!toCopy.isEmpty()) {
			model.copyAccess(sel.getSelectedRows(), from, toCopy);
			grid.redraw();
		}
	}

	/**
	 * Copies the selected rows from the single selected column to every other proset in the model.
	 */
	private void copyToOthers() {
		DatagridSelection sel = grid.getSelection();
		model.copyAccessToOthers(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		grid.redraw();
	}
}
