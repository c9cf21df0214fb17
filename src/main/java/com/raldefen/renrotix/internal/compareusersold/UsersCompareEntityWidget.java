/*
 * Shows, for one setup entity type, a grid of entity rows against the chosen profile/permset
 * columns, where the user fetches current assignments, edits cells, reverts them and saves them
 * back to the org. init builds the toolbar and the content composite once, and setProsets must
 * supply the columns before refresh can fetch anything. refresh loads data off the UI thread and
 * then rebuilds the model, its three providers and the grid in createGrid. Edit, filter and save
 * actions all go through the shared model and redraw the grid; each returns early while no grid
 * exists.
 */
package com.raldefen.renrotix.internal.compareusersold;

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
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;
import com.raldefen.renrotix.internal.utils.ErrorInfo;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class UsersCompareEntityWidget extends RfeMarginComposite implements Initable {

	/**
	 * Content area whose children are replaced wholesale: initial hint text, error text or the
	 * grid. It stays null when the edition check in createControls fails.
	 */
	private Composite comp;
	private UsersCompareRowProvider rowProvider;
	private UsersCompareColumnProvider colProvider;
	private UsersCompareDataProvider dataProvider;
	private UsersCompareModel model;
	private Datagrid grid;
	private RfeToolBar tb;

	private SetupEntityType type;
	/**
	 * Columns to fetch. refresh refuses to run while this is empty, and setProsets replaces the
	 * whole list.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();

	private GlobalProsetSecurityHandler handler = new GlobalProsetSecurityHandler();
	private Refresher refresher = new Refresher();

	/**
	 * The view mode, entity query and highlight flag outlive each grid, so createGrid can reapply
	 * them to every newly fetched model.
	 */
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private String query;
	private boolean highlightDifferences = true;

	/**
	 * Guards init so the toolbar and content area are built only once.
	 */
	private boolean initDone;

	/**
	 * Builds no controls here; they are created on the first init call.
	 */
	public UsersCompareEntityWidget(Composite parent, SetupEntityType type) {
		super(parent, SWT.NONE);
		this.type = type;
		setLayout(Utils.newGridLayout(1, 3, 5));
	}

	/**
	 * Writes into comp, so it needs createControls to have run first.
	 */
	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText("Click Refresh to fetch current " + type.getLabel()
				+ " assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);

		tb.buttonRefresh(() -> refresh());
		tb.separator();

		// Search callbacks arriving before the first fetch only store the entity query; the
		// profile/permset search is read back from the toolbar in createGrid.
		tb.addSearch("entities", "Search " + type.getPluralLabel(),
				"Searches for " + type.getPluralLabel() + " and shows the matching items",
				val -> filterEntities(val));

		tb.addSearch("prosets", "Search Profiles/Permsets", "", this::filterProsets);

		tb.separator();

		tb.button("access_none4.png", null, this::markUnassigned);
		tb.button("icons2/idle.png", null, this::markAssigned);
		tb.buttonRevert("", "Reverts changes from selected cells", this::resetChanges);

		tb.separator();

		tb.buttonSave(this::saveChanges);

		tb.separator();

		// Each check ignores its checked flag and switches to its own mode, so picking the current
		// mode again just refilters.
		tb.addMenu("View", null, mgr -> {
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all,
					checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Modified", viewMode == ProsetCompareViewMode.modified,
					checked -> changeViewMode(ProsetCompareViewMode.modified));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference,
					checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same,
					checked -> changeViewMode(ProsetCompareViewMode.same));
			mgr.addCheck("Errors", viewMode == ProsetCompareViewMode.error,
					checked -> changeViewMode(ProsetCompareViewMode.error));
			mgr.addCheck("Assigned", viewMode == ProsetCompareViewMode.assigned,
					checked -> changeViewMode(ProsetCompareViewMode.assigned));
			mgr.addCheck("Unassigned", viewMode == ProsetCompareViewMode.unassigned,
					checked -> changeViewMode(ProsetCompareViewMode.unassigned));

			mgr.separator();

			mgr.addCheck("Higilight Differences", highlightDifferences, checked -> toggleDifferenceHighlight(checked));
		});

		tb.separator();

		tb.addStatus();
	}

	/**
	 * The flag is stored even without a grid so that createGrid applies it to the next data
	 * provider.
	 */
	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		// the grid and its providers exist only after the first fetch
		if (dataProvider == null || grid == null) return;

		dataProvider.setHighlightDifferences(highlightDifferences);
		grid.redraw();
	}

	public void refresh() {
		if (selectedProsets.isEmpty()) {
			tb.setStatusError("Please select one or more Profiles/Permsets and try again");
			return;
		}
		// The confirmation dialog appears only when a model exists and holds unsaved edits.
		if (model == null || model.getUpdated().isEmpty()
				|| Utils.openQuestion("Changes Pending",
						"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
			tb.setStatus("Fetching current assignments...");
			// do refresh in background
			refresher.runInExecutingWidget(this, "Fetching current assignments...", monitor -> {
				try {
					GlobalSetupEntitySecurityInfo info = handler.getSetupEntityAssignments(type, selectedProsets,
							monitor);
					Utils.syncExec(() -> createGrid(info));
				} catch (Exception e) {
					ErrorInfo info = Utils.processException(null, e);
					Utils.syncExec(() -> {
						// On failure the grid and model are cleared, so edit, filter and save
						// actions become no-ops until a fetch succeeds. A null ErrorInfo leaves an
						// empty status and shows the initial hint again.
						Utils.disposeChildren(comp);
						grid = null;
						model = null;
						tb.setStatus(info == null ? "" : info.getMessage());
						if (info != null) {
							new ErrorText(comp, info.getMessage());
						} else {
							createInitialText();
						}
					});
				}
			});
		}
	}

	/**
	 * Discards the old grid and model first. When the fetch returns no entities, both stay null
	 * and only an error message is shown.
	 */
	private void createGrid(GlobalSetupEntitySecurityInfo info) {
		Utils.disposeChildren(comp);
		grid = null;
		model = null;

		if (info.getEntities().isEmpty()) {
			new ErrorText(comp,
					"There are no matching " + type.getPluralLabel() + " found. Check if there are any this org and try again.");
			tb.setStatus("No " + type.getPluralLabel() + " found");
			return;
		}

		model = new UsersCompareModel(type, info);
		// Filters are applied before the providers and grid exist, so the first paint already
		// respects the current view mode and both search queries.
		model.filterEntities(viewMode, query);
		model.filterProsets(tb.getSearchQuery("prosets"));
		updateStatus();

		rowProvider = new UsersCompareRowProvider(model);
		colProvider = new UsersCompareColumnProvider(model);
		dataProvider = new UsersCompareDataProvider(model);
		dataProvider.setHighlightDifferences(highlightDifferences);

		DatagridOptions options = new DatagridOptions()
				.setRowProvider(rowProvider)
				.setColumnProvider(colProvider)
				.setDataProvider(dataProvider)
				.setNullString("")
				.setMenuProvider(this::addMenuItems)
				.setDefaultColumnHeaderHeight(60)
				.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2());

		grid = new Datagrid(comp, options);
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
	 * Applies the assignment to every cell in the cross product of the selected columns and rows;
	 * for example, 2 columns by 3 rows gives 6 setAssignment calls. Nothing happens while a
	 * background job runs.
	 */
	private void setSelectionAccess(AssignType type) {
		if (grid == null || refresher.isRunning()) return;
		
		DatagridSelection selection = grid.getSelection();

		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.setAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), type);
			}
		}

		grid.redraw();
	}

	private void addMenuItems(DatagridMenuRequest req) {
		DatagridSelection sel = grid.getSelection();
		RfeMenuManager mgr = req.getMenuManager();

		// Copying needs exactly one source column plus at least one other profile/permset to copy
		// into.
		if (sel.getSelectedColumns().size() == 1 && model.getProsets().size() > 1) {
			mgr.addMenu("Copy Access", null, copyMgr -> {
				copyMgr.add("To other Profiles/Permsets", () -> copyToOthers());
				copyMgr.add("To selected Profiles/Permsets", () -> copyToSelectFew());
			});
		}

		if (sel.isSelected()) {
			req.getMenuManager().addMenu("Open Salesforce UI", null, openMgr -> {
				openMgr.add("Profile/Permset View Page", () -> {
					// Opens one page per selected column, using the path "<id>?s=<page name of the
					// entity type>".
					for (Integer colIndex : sel.getSelectedColumns()) {
						Proset proset = model.getProset(colIndex);
						proset.getConnection()
								.openSalesforcePath(proset.getId() + "?s=" + type.getSfdcUIPageName());
					}
				});
			});
		}

		// show error menu
		if (model.hasErrors(req.getAnchorColumn(), req.getAnchorRow())) {
			req.getMenuManager().add(Utils.newAction("View Errors", () -> Utils.showError("Save Errors",
					model.getErrors(req.getAnchorColumn(), req.getAnchorRow()).toString())));
		}
	}

	/**
	 * Reverts the same cross product of selected cells as setSelectionAccess. It is skipped while
	 * a fetch or save is running.
	 */
	public void resetChanges() {
		if (Utils.isDisposed(grid) || refresher.isRunning()) {
			return;
		}

		DatagridSelection selection = grid.getSelection();

		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				// update in model
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}

		grid.redraw();
	}

	public void saveChanges() {
		if (grid == null) return;
		
		// This list is read before the confirmation, so its size is the count shown in the dialog
		// and it is exactly what gets sent.
		List<SetupEntityAssignment> updated = model.getUpdated();
		if (updated.isEmpty()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if (!Utils.openQuestion("Save Changes",
				"Are you sure you want to save " + updated.size() + " assignment changes to Salesforce?")) {
			return;
		}

		refresher.runInExecutingWidget(this, "Saving assignment changes...", monitor -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);

			try {
				// Old errors are cleared before saving, so hasAnyErrors afterwards reflects only
				// this save.
				model.clearErrors();
				handler.saveSetupEntityAssignments(type, updated, monitor);
				Utils.syncExec(() -> {
					// Update flags are cleared on the UI thread before the refresh, so the redrawn
					// cells no longer show as modified.
					model.clearUpdateFlags();
					comp.layout();
					grid.refresh();
					if (model.hasAnyErrors()) {
						Utils.showError("Error Saving Changes",
								"There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception e) {
				// Exceptions from the save go to the shared handler; in that case the update flags
				// stay set.
				Utils.handleException(e);
			}
		});
	}

	/**
	 * The query is kept even without a grid, so the next createGrid applies it.
	 */
	public void filterEntities(String query) {
		this.query = query;
		filterEntities();
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterEntities();
	}

	/**
	 * The status is refreshed as well because the model's status text depends on the current
	 * filter.
	 */
	public void filterEntities() {
		if (grid == null) return;
		
		model.filterEntities(viewMode, query);
		grid.refresh();
		updateStatus();
	}

	/**
	 * The query is not stored here; createGrid reads it from the toolbar search field instead.
	 */
	public void filterProsets(String query) {
		if (grid == null) return;
			
		model.filterProsets(query);
		grid.refresh();
	}

	/**
	 * The list is kept as given, without copying, and is used by the next refresh.
	 */
	public void setProsets(List<Proset> selectedProsets) {
		this.selectedProsets= selectedProsets;
	}

	@Override
	public void init() {
		if (!initDone) {
			createControls();
			initDone = true;
		}
	}

	/**
	 * Without the license feature, only an error text is shown: no toolbar is built and comp stays
	 * null.
	 */
	private void createControls() {
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, type.getPluralLabel() + " security is not available in this edition");
			layout();
			return;
		}

		createToolBar(this);

		comp = new RfeFillingComposite(this);

		createInitialText();

		layout();
	}

	/**
	 * The first selected column is the source, since the menu offers this only for a single
	 * selected column. The picker chooses the targets, and an empty result changes nothing.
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
	 * Copies the source column's access for the selected rows into every other profile/permset in
	 * the model.
	 */
	private void copyToOthers() {
		DatagridSelection sel = grid.getSelection();
		model.copyAccessToOthers(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		grid.redraw();
	}

}
