/*
 * Shows, edits and saves which of the selected profiles/permsets are assigned each setup entity of
 * one type, across their connections. init builds the toolbar and a hint area once, or only a
 * message when the edition lacks the feature. refresh fetches assignments in the background
 * through GlobalProsetSecurityHandler and rebuilds a Datagrid on the UI thread from a new
 * SetupEntitySecurityModel. All later filtering, editing, copying and saving goes through that
 * model. Most actions do nothing until a grid exists, and init must have built the toolbar before
 * refresh runs.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity;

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
import com.raldefen.renrotix.internal.compareprosets.ProsetCompareViewSource;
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

public class CompareProsetsSetupEntitiesWidget extends RfeMarginComposite implements Initable {
	/**
	 * Content area under the toolbar; its children are swapped between the hint text, error text
	 * and the grid.
	 */
	private Composite comp;
	private SetupEntitySecurityRowProvider rowProvider;
	private SetupEntitySecurityColumnProvider colProvider;
	private SetupEntitySecurityDataProvider dataProvider;
	/**
	 * Replaced on each fetch that finds entities; it holds the pending edits that refresh warns
	 * about.
	 */
	private SetupEntitySecurityModel model;
	private Datagrid grid;
	private RfeToolBar tb;
	private SetupEntityType type;

	/**
	 * The columns to fetch; when it is empty, refresh stops with a status message.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();
	private GlobalProsetSecurityHandler handler = new GlobalProsetSecurityHandler();
	private Refresher refresher = new Refresher();

	/**
	 * Filter and highlight state lives here rather than in the model, so it survives a grid
	 * rebuild and createGrid reapplies it.
	 */
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private ProsetCompareViewSource viewSource = ProsetCompareViewSource.both;
	private String query;
	private boolean highlightDifferences = true;

	/**
	 * Ensures the controls are built only once, however often init is called.
	 */
	private boolean initDone;

	public CompareProsetsSetupEntitiesWidget(Composite parent, SetupEntityType type) {
		super(parent, SWT.NONE);
		this.type = type;

		setLayout(Utils.newGridLayout(1, 3, 5));
	}

	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText("Click Refresh to fetch current " + type.getLabel()
				+ " assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(this::refresh);
		tb.separator();

		// Each check state is read from the current fields when this builder runs; the callbacks
		// ignore the checked flag and simply switch to their own mode or source.
		tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all, checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Modified", viewMode == ProsetCompareViewMode.modified, checked -> changeViewMode(ProsetCompareViewMode.modified));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference, checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same, checked -> changeViewMode(ProsetCompareViewMode.same));
			mgr.addCheck("Errors", viewMode == ProsetCompareViewMode.error, checked -> changeViewMode(ProsetCompareViewMode.error));
			mgr.addCheck("Assigned", viewMode == ProsetCompareViewMode.assigned, checked -> changeViewMode(ProsetCompareViewMode.assigned));
			mgr.addCheck("Unassigned", viewMode == ProsetCompareViewMode.unassigned, checked -> changeViewMode(ProsetCompareViewMode.unassigned));
			mgr.addCheck("Any Not Applicable", viewMode == ProsetCompareViewMode.not_applicable, checked -> changeViewMode(ProsetCompareViewMode.not_applicable));
			mgr.separator();
			
			mgr.addCheck("Both", viewSource.isBoth(), checked -> changeViewSource(ProsetCompareViewSource.both));
			mgr.addCheck("From Org Local", viewSource.isLocal(), checked -> changeViewSource(ProsetCompareViewSource.org_local));
			mgr.addCheck("From Managed Packages", viewSource.isPackaged(), checked -> changeViewSource(ProsetCompareViewSource.packaged));
			mgr.separator();
			
			mgr.addCheck("Higilight Differences", highlightDifferences, checked -> toggleDifferenceHighlight(checked));
		});

		tb.addSearch("entities", "Search " + type.getPluralLabel(), "Searches for " + type.getPluralLabel() + " and shows the matching items",
				val -> filterEntities(val));
		// The query typed here is read back in createGrid with the key "prosets".
		tb.addSearch("prosets", "Search Profiles/Permsets", "", this::filterProsets);
		tb.separator();

		tb.button("access_none4.png", null, this::markUnassigned);
		tb.button("icons2/idle.png", null, this::markAssigned);
		tb.buttonRevert("", "Reverts changes from selected cells", this::resetChanges);
		tb.separator();

		tb.buttonSave(this::saveChanges);
		tb.separator();

		tb.addStatus();
	}

	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		// Grid is not created until the first refresh; the flag is applied then
		if (grid == null) {
			return;
		}
		dataProvider.setHighlightDifferences(highlightDifferences);
		grid.redraw();
	}

	public void refresh() {
		// There is nothing to fetch without columns.
		if (selectedProsets.isEmpty()) {
			tb.setStatusError("Please select one or more Profiles/Permsets and try again");
			return;
		}

		// Pending edits exist only once a model has been built; cancelling keeps them and skips
		// the fetch.
		if (model != null && !model.getUpdated().isEmpty()) {
			if (!Utils.openQuestion("Changes Pending",
					"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
		}

		tb.setStatus("Fetching current assignments...");
		// The fetch runs through the refresher, and widgets are built back on the UI thread
		// through syncExec.
		refresher.runInExecutingWidget(this, "Fetching current assignments...", monitor -> {
			try {
				GlobalSetupEntitySecurityInfo info = handler.getSetupEntityAssignments(type, selectedProsets, monitor);
				Utils.syncExec(() -> createGrid(info));
			} catch (Exception e) {
				// processException may return null; then the status is cleared and the hint text
				// is shown instead of an error.
				ErrorInfo info = Utils.processException(null, e);
				Utils.syncExec(() -> {
					Utils.disposeChildren(comp);
					// With grid null, edit, save and filter actions do nothing until a later fetch
					// succeeds.
					grid = null;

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

	/**
	 * Creates the grid with information.
	 * 
	 * Note that the global security info object carries information from multiple
	 * connections and we are consolidating the information into a model class instance and creating grid objects.
	 */
	private void createGrid(GlobalSetupEntitySecurityInfo info) {
		Utils.disposeChildren(comp);
		// Grid stays null when no entities come back; the previous model, if any, is kept.
		grid = null;
		if (info.getEntities().isEmpty()) {
			new ErrorText(comp, "There are no matching " + type.getPluralLabel() + " found. Check if there are any this org and try again.");
			tb.setStatus("No " + type.getPluralLabel() + " found");
			return;
		}

		model = new SetupEntitySecurityModel(type, info);
		// The filters are applied before the providers are created, so the first draw already
		// shows the filtered view.
		model.filterEntities(viewMode, viewSource, query);
		model.filterProsets(tb.getSearchQuery("prosets"));

		updateStatus();

		rowProvider = new SetupEntitySecurityRowProvider(model);
		colProvider = new SetupEntitySecurityColumnProvider(model);
		dataProvider = new SetupEntitySecurityDataProvider(model);
		// Needed because toggleDifferenceHighlight only stores the flag while no grid exists.
		dataProvider.setHighlightDifferences(highlightDifferences);

		DatagridOptions options = new DatagridOptions()
				.setExportRowHeaderColumnName(type.getLabel())
				.setRowProvider(rowProvider).setColumnProvider(colProvider).setDataProvider(dataProvider)
				.setNullString("").setMenuProvider(this::addMenuItems)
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
	 * The parameter shadows the entity-type field. Every cell in the cross product of the selected
	 * columns and rows is set; for example, 2 columns × 3 rows gives 6 setAssignment calls, then
	 * one redraw.
	 */
	private void setSelectionAccess(AssignType type) {
		// Edits are ignored while a fetch or save is running in the background.
		if (grid == null || refresher.isRunning()) {
			return;
		}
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

		// Copy is offered only when exactly one column, the source, is selected and the model has
		// another proset to copy to.
		if (sel.getSelectedColumns().size() == 1 && model.getProsets().size() > 1) {
			mgr.addMenu("Copy Access", null, copyMgr -> {
				copyMgr.add("To other Profiles/Permsets", this::copyToOthers);
				copyMgr.add("To selected Profiles/Permsets", this::copyToSelectFew);
			});
		}

		if (sel.isSelected()) {
			req.getMenuManager().addMenu("Open Salesforce UI", null, openMgr -> {
				openMgr.add("Profile/Permset View Page", () -> {
					for (Integer colIndex : sel.getSelectedColumns()) {
						Proset proset = model.getProset(colIndex);
						// Opens one page per selected column, each on that proset's own
						// connection, with the entity type's page name as the s parameter.
						proset.getConnection().openSalesforcePath(proset.getId() + "?s=" + type.getSfdcUIPageName());
					}
				});
			});
		}

		// Errors are looked up only for the anchor cell, not for the whole selection.
		if (model.hasErrors(req.getAnchorColumn(), req.getAnchorRow())) {
			req.getMenuManager().add(Utils.newAction("View Errors", () -> {
				Utils.showError("Save Errors", model.getErrors(req.getAnchorColumn(), req.getAnchorRow()).toString());
			}));
		}
	}

	public void resetChanges() {
		// Skips when no live grid exists or a background task is running.
		if (Utils.isDisposed(grid) || refresher.isRunning()) {
			return;
		}
		DatagridSelection selection = grid.getSelection();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		grid.redraw();
	}

	public void saveChanges() {
		if (grid == null) {
			return;
		}

		// This list is captured before the confirmation and passed as-is to the background save.
		List<SetupEntityAssignment> updated = model.getUpdated();
		if (updated.isEmpty()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if (!Utils.openQuestion("Save Changes", "Are you sure you want to save " + updated.size() + " assignment changes to Salesforce?")) {
			return;
		}

		refresher.runInExecutingWidget(this, "Saving assignment changes...", monitor -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// Errors from an earlier save are cleared first, so hasAnyErrors below reflects
				// only this save.
				model.clearErrors();
				handler.saveSetupEntityAssignments(type, updated, monitor);
				// Runs on the UI thread after the save call returns; grid.refresh repaints the
				// cells, including any that now carry errors.
				Utils.syncExec(() -> {
					model.clearUpdateFlags();
					comp.layout();
					grid.refresh();
					if (model.hasAnyErrors()) {
						Utils.showError("Error Saving Changes",
								"There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception e) {
				// When the save throws, clearUpdateFlags is never reached, so the changes stay
				// pending.
				Utils.handleException(e);
			}
		});
	}

	/**
	 * The query is stored even without a grid, so the next createGrid applies it.
	 */
	public void filterEntities(String query) {
		this.query = query;
		filterEntities();
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterEntities();
	}

	private void changeViewSource(ProsetCompareViewSource viewSource) {
		this.viewSource = viewSource;
		filterEntities();
	}

	/**
	 * Shared by search, view mode and view source changes; it re-filters the model, then refreshes
	 * the grid and the status count.
	 */
	public void filterEntities() {
		if (grid == null) {
			return;
		}

		model.filterEntities(viewMode, viewSource, query);
		grid.refresh();
		updateStatus();
	}

	/**
	 * Unlike the entity query, this query is not stored; createGrid reads it from the toolbar
	 * instead.
	 */
	public void filterProsets(String query) {
		if (grid == null) {
			return;
		}
		model.filterProsets(query);
		grid.refresh();
	}

	/**
	 * Takes effect on the next refresh; the current grid keeps its columns.
	 */
	public void setProsets(List<Proset> selectedProsets) {
		this.selectedProsets = selectedProsets;
	}

	@Override
	public void init() {
		if (!initDone) {
			createControls();
			initDone = true;
		}
	}

	private void createControls() {
		// Without this edition feature, only a message is shown; neither toolbar nor content area
		// is created.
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

	private void copyToSelectFew() {
		DatagridSelection sel = grid.getSelection();
		// The one selected column, guaranteed by the menu condition, is the source;
		// ProsetPickerMenuHandler supplies the targets, and an empty result copies nothing.
		Proset from = model.getProset(sel.getSelectedColumns().get(0));
		List<Proset> toCopy = ProsetPickerMenuHandler.getProsetsToCopy(from, model.getProsets());
		if (!toCopy.isEmpty()) {
			model.copyAccess(sel.getSelectedRows(), from, toCopy);
			grid.redraw();
		}
	}

	private void copyToOthers() {
		DatagridSelection sel = grid.getSelection();
		// Passes the single selected column and the selected rows to the model, which performs the
		// copy; then the grid is redrawn.
		model.copyAccessToOthers(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		grid.redraw();
	}
}
