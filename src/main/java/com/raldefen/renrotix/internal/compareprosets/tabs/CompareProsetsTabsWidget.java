/*
 * SWT panel for comparing and editing tab visibility across the chosen profiles and permission
 * sets. init builds the toolbar and placeholder text once. refresh fetches GlobalTabSecurityInfo
 * in the background and then, on the UI thread, createGrid builds a TabSecurityModel shared by the
 * row, column and data providers that feed the Datagrid. Filter, search, access, copy and revert
 * actions change the model and redraw the grid. saveChanges sends model.getUpdated() through the
 * handler and then clears the update flags. setProsets must supply a non-empty list before
 * refresh, and init must run before any toolbar use.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs;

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
import com.raldefen.renrotix.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignment;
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

public class CompareProsetsTabsWidget extends RfeMarginComposite implements Initable {

	/**
	 * Holds either the grid or placeholder or error text; its children are disposed and rebuilt on
	 * every refresh.
	 */
	private Composite comp;

	private TabSecurityRowProvider rowProvider;
	private TabSecurityColumnProvider colProvider;
	private TabSecurityDataProvider dataProvider;

	/**
	 * Null until a fetch returns at least one tab; the three providers read this same instance.
	 */
	private TabSecurityModel model;

	private Datagrid grid;
	private RfeToolBar tb;
	/**
	 * Empty until setProsets is called; refresh refuses to run while it is empty.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();
	private GlobalProsetSecurityHandler handler = new GlobalProsetSecurityHandler();
	private Refresher refresher = new Refresher();
	/**
	 * The filter state lives on the widget so it survives grid rebuilds; createGrid reapplies it
	 * to each new model.
	 */
	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;
	private ProsetCompareViewSource viewSource = ProsetCompareViewSource.both;
	private String query;
	private boolean highlightDifferences = true;
	private boolean initDone;

	public CompareProsetsTabsWidget(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(Utils.newGridLayout(1, 3, 5));
	}

	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText(
				"Click Refresh to fetch current assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(() -> refresh());
		tb.separator();

		tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			// The check's boolean is ignored: picking any item sets that mode, so exactly one mode
			// is active at a time.
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all, b -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Modified", viewMode == ProsetCompareViewMode.modified,
					b -> changeViewMode(ProsetCompareViewMode.modified));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference,
					b -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same,
					b -> changeViewMode(ProsetCompareViewMode.same));
			mgr.addCheck("Errors", viewMode == ProsetCompareViewMode.error,
					b -> changeViewMode(ProsetCompareViewMode.error));
			mgr.addCheck("No Access", viewMode == ProsetCompareViewMode.noaccess,
					b -> changeViewMode(ProsetCompareViewMode.noaccess));
			mgr.addCheck("Unassigned", viewMode == ProsetCompareViewMode.unassigned,
					b -> changeViewMode(ProsetCompareViewMode.unassigned));
			mgr.addCheck("Default Off", viewMode == ProsetCompareViewMode.defaultoff,
					b -> changeViewMode(ProsetCompareViewMode.defaultoff));
			mgr.addCheck("Default On", viewMode == ProsetCompareViewMode.defaulton,
					b -> changeViewMode(ProsetCompareViewMode.defaulton));
			mgr.addCheck("Any Not Applicable", viewMode == ProsetCompareViewMode.not_applicable,
					b -> changeViewMode(ProsetCompareViewMode.not_applicable));
			mgr.separator();
			// The three source options are exclusive in the same way as the view modes.
			mgr.addCheck("Both", viewSource.isBoth(), b -> changeViewSource(ProsetCompareViewSource.both));
			mgr.addCheck("From Org Local", viewSource.isLocal(),
					b -> changeViewSource(ProsetCompareViewSource.org_local));
			mgr.addCheck("From Managed Packages", viewSource.isPackaged(),
					b -> changeViewSource(ProsetCompareViewSource.packaged));
			mgr.separator();
			mgr.addCheck("Higilight Differences", highlightDifferences, b -> toggleDifferenceHighlight(b));
		});

		tb.addSearch("entities", "Search Tabs", "Searches for tabs and shows the matching items",
				val -> filterEntities(val));

		// The "prosets" key must match the key that createGrid reads back through
		// tb.getSearchQuery.
		tb.addSearch("prosets", "Search Profiles/Permsets", "", this::filterProsets);
		tb.separator();
		// These three buttons write Unassigned, DefaultOff or DefaultOn into every selected cell.
		tb.button("access_none4.png", null, () -> setSelectionAccess(TabAssignType.Unassigned));
		tb.button("status_success_disabled2.png", null, () -> setSelectionAccess(TabAssignType.DefaultOff));
		tb.button("icons2/idle.png", null, () -> setSelectionAccess(TabAssignType.DefaultOn));

		tb.buttonRevert("", "Reverts changes from selected cells", this::resetChanges);
		tb.separator();
		tb.buttonSave(this::saveChanges);
		tb.separator();
		tb.addStatus();
	}

	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		// before the first refresh there is no grid yet; createGrid applies the flag
		if (grid == null) {
			return;
		}
		// The data provider reads the flag on the next paint, so a redraw is enough and no refresh
		// is needed.
		dataProvider.setHighlightDifferences(highlightDifferences);
		grid.redraw();
	}

	public void refresh() {
		if (selectedProsets.isEmpty()) {
			tb.setStatusError("Please select one or more Profiles/Permsets and try again");
			return;
		}

		// A non-empty updated list means unsaved edits, and a new fetch would drop them with the
		// old model.
		if (model != null && !model.getUpdated().isEmpty()) {
			if (!Utils.openQuestion("Changes Pending",
					"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
		}

		tb.setStatus("Fetching current assignments...");
		// The fetch runs off the UI thread, and every widget change is passed back to it through
		// syncExec.
		refresher.runInExecutingWidget(this, "Fetching current assignments...", monitor -> {
			try {
				GlobalTabSecurityInfo info = handler.getTabAssignments(selectedProsets, monitor);
				Utils.syncExec(() -> createGrid(info));
			} catch (Exception e) {
				// processException can return null; in that case the status is blanked and the
				// placeholder text is shown again instead of an error.
				ErrorInfo info = Utils.processException(null, e);
				Utils.syncExec(() -> {
					Utils.disposeChildren(comp);
					// Nulling grid turns the selection, filter and save actions into no-ops until
					// a later fetch succeeds.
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

	private void createGrid(GlobalTabSecurityInfo info) {
		Utils.disposeChildren(comp);
		// Clearing grid and model first means the "no tabs" path leaves no stale model behind for
		// other actions to use.
		grid = null;
		model = null;

		if (info.getEntities().isEmpty()) {
			new ErrorText(comp, "There are no tabs found. Check if there are any this org and try again.");
			tb.setStatus("No Tabs found");
			return;
		}
		model = new TabSecurityModel(info);
		// The current filters are reapplied before the providers first read the model, so the new
		// grid opens already filtered.
		model.filterEntities(viewMode, viewSource, query);
		model.filterProsets(tb.getSearchQuery("prosets"));
		updateStatus();

		rowProvider = new TabSecurityRowProvider(model);
		colProvider = new TabSecurityColumnProvider(model);
		dataProvider = new TabSecurityDataProvider(model);
		dataProvider.setHighlightDifferences(highlightDifferences);

		DatagridOptions options = new DatagridOptions().setExportRowHeaderColumnName("Tab").setRowProvider(rowProvider)
				.setColumnProvider(colProvider).setDataProvider(dataProvider).setNullString("")
				.setMenuProvider(this::addMenuItems).setDefaultColumnHeaderHeight(60)
				.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2());
		grid = new Datagrid(comp, options);
		// The grid needs the providers to be built, so the data provider receives its grid
		// reference only afterwards.
		dataProvider.setDatagrid(grid);
	}

	private void updateStatus() {
		tb.setStatus(model.getStatus());
	}

	private void setSelectionAccess(TabAssignType type) {
		// Edits are ignored while a fetch or save runs, because the model may be replaced or
		// saving at that time.
		if (grid == null || refresher.isRunning()) {
			return;
		}

		DatagridSelection selection = grid.getSelection();
		// Each selected column (proset) is paired with each selected row (tab); 2 columns and 3
		// rows give 6 setAssignment calls.
		for (int i = 0; i < selection.getSelectedColumns().size(); ++i) {
			for (int j = 0; j < selection.getSelectedRows().size(); ++j) {
				model.setAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), type);
			}
		}
		grid.redraw();
	}

	private void addMenuItems(DatagridMenuRequest req) {
		DatagridSelection sel = grid.getSelection();
		RfeMenuManager mgr = req.getMenuManager();

		// Copying needs exactly one source column and at least one other proset to copy to.
		if (sel.getSelectedColumns().size() == 1 && model.getProsets().size() > 1) {
			mgr.addMenu("Copy Access", null, copyMgr -> {
				copyMgr.add("To other Profiles/Permsets", () -> copyToOthers());
				copyMgr.add("To selected Profiles/Permsets", () -> copyToSelectFew());
			});
		}

		mgr.addMenu("Open Salesforce UI", null, openMgr -> {
			openMgr.add("Profile/Permset View Page", () -> {
				// Opens one page per selected column; profiles open the ObjectsAndTabs section and
				// all other prosets open EntityPermissions.
				for (Integer colIndex : sel.getSelectedColumns()) {
					Proset proset = model.getProset(colIndex);
					if (proset.isProfile()) {
						proset.getConnection().openSalesforcePath(proset.getId() + "?s=ObjectsAndTabs");
					} else {
						proset.getConnection().openSalesforcePath(proset.getId() + "?s=EntityPermissions");
					}
				}
			});
		});

		// The error check uses the cell under the pointer, not the whole selection.
		if (model.hasErrors(req.getAnchorColumn(), req.getAnchorRow())) {
			mgr.add(Utils.newAction("View Errors", () -> {
				Utils.showError("Save Errors", model.getErrors(req.getAnchorColumn(), req.getAnchorRow()).toString());
			}));
		}
	}

	private void copyToSelectFew() {
		DatagridSelection sel = grid.getSelection();

		// The single selected column is the source; the picker chooses targets from the model's
		// prosets, and an empty choice changes nothing.
		Proset from = model.getProset(sel.getSelectedColumns().get(0));
		List<Proset> toCopy = ProsetPickerMenuHandler.getProsetsToCopy(from, model.getProsets());
		if (!toCopy.isEmpty()) {
			model.copyAccess(sel.getSelectedRows(), from, toCopy);
			grid.redraw();
		}
	}

	private void copyToOthers() {
		DatagridSelection sel = grid.getSelection();

		// Copies the source column's access on the selected rows to the other prosets in the
		// model.
		model.copyAccessToOthers(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		grid.redraw();
	}

	public void resetChanges() {
		if (Utils.isDisposed(grid) || refresher.isRunning()) {
			return;
		}

		DatagridSelection selection = grid.getSelection();
		for (int i = 0; i < selection.getSelectedColumns().size(); ++i) {
			for (int j = 0; j < selection.getSelectedRows().size(); ++j) {
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		grid.redraw();
	}

	public void saveChanges() {
		if (grid == null) {
			return;
		}

		// The list is captured before the confirmation dialog, and this same list is what gets
		// sent to the handler.
		List<TabAssignment> updated = model.getUpdated();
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
				// Old errors are cleared first so that only failures from this save are
				// highlighted afterwards.
				model.clearErrors();
				handler.saveTabAssignments(updated, monitor);

				Utils.syncExec(() -> {
					// Update flags are cleared even when some assignments report errors; those
					// cells are shown through the error highlight instead.
					model.clearUpdateFlags();
					comp.layout();
					grid.refresh();
					if (model.hasAnyErrors()) {
						Utils.showError("Error Saving Changes",
								"There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception e) {
				// If the save throws, the syncExec block is skipped, so the update flags stay set
				// and the changes remain pending.
				Utils.handleException(e);
			}
		});
	}

	/**
	 * The query is stored so that view mode or source changes, and later grid rebuilds, keep
	 * applying it.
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
	 * Before any grid exists, only the stored fields change; createGrid applies them when the grid
	 * is built.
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
	 * This query is not stored here; createGrid reads it back from the toolbar's "prosets" search
	 * box.
	 */
	public void filterProsets(String query) {
		if (grid == null) {
			return;
		}

		model.filterProsets(query);
		grid.refresh();
	}

	/**
	 * Nothing is fetched here; the new list is used on the next refresh.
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

		// In this branch the toolbar and comp are never created, and only the message is shown.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Tab security is not available in this edition");
			layout();
			return;
		}

		createToolBar(this);
		comp = new RfeFillingComposite(this);
		createInitialText();
		layout();
	}
}
