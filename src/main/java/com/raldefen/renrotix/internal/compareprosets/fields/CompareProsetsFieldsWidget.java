/*
 * Shows and edits field-level access for the chosen profiles and permission sets in a grid, with
 * fields as rows and prosets as columns. Controls are built lazily by `init`, and a hint text
 * fills the content area until Refresh is clicked. Refresh fetches details in the background and
 * builds a `FieldSecurityModel`. Then, on the UI thread, it replaces the content area's children
 * with a `Datagrid` whose providers read that model. The filters, searches, access buttons,
 * revert, copy and save all act on the model through the grid selection. Save sends the model's
 * updated permissions and then records per-cell errors.
 */
package com.raldefen.renrotix.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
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
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldAccessType;
import com.raldefen.renrotix.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CompareProsetsFieldsWidget extends RfeMarginComposite implements Initable {

	private Connection conn;

	/**
	 * Holds whatever currently fills the content area: the hint text, an error text, or the grid.
	 * Its children are disposed and rebuilt on each refresh.
	 */
	private Composite comp;

	private FieldSecurityRowProvider rowHeaderProvider;

	private FieldSecurityColumnProvider colHeaderProvider;

	private FieldSecurityDataProvider dataProvider;

	private Datagrid grid;

	/**
	 * Stays null until the first successful fetch; each refresh replaces it with a new model
	 * instead of changing the old one.
	 */
	private FieldSecurityModel model;

	private Refresher refresher = new Refresher();

	private RfeToolBar tb;

	private GlobalProsetSecurityHandler handler = new GlobalProsetSecurityHandler();

	private ProsetCompareViewMode viewMode = ProsetCompareViewMode.all;

	private ProsetCompareViewSource viewSource = ProsetCompareViewSource.both;

	/**
	 * Holds the last field search text, or null before any search, so that changing the view mode
	 * or source reapplies it.
	 */
	private String query;

	private boolean highlightDifferences = true;

	/**
	 * Lets `init` build the controls only once, even if it is called again.
	 */
	private boolean initDone;

	private List<Proset> selectedProsets = new ArrayList<Proset>();

	private List<SobjectSummary> selectedSobjects = new ArrayList<SobjectSummary>();

	/**
	 * Only preselects the named object's summary when the name is non-blank. No controls are
	 * created until `init` runs.
	 */
	public CompareProsetsFieldsWidget(Composite parent, Connection conn, String sobjName) {
		super(parent, SWT.NONE);
		this.conn = conn;
		if (Dtils.isNotBlank(sobjName))
			selectedSobjects.add(conn.getSobjectSummary(sobjName));
	}

	@Override
	public void init() {
		if (!initDone) {
			createControls();
			layout();
			initDone = true;
		}
	}

	private void createControls() {
		createToolBar(this);
		comp = new RfeFillingComposite(this, SWT.NONE);
		createInitialText();
		// At this point no model exists, so the status shows the count of selected objects.
		updateStatus();
	}

	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText(
				"Click Refresh to fetch current assignments for selected objects. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	private void createToolBar(Composite parent) {
		tb = new RfeToolBar(parent);
		tb.buttonRefresh(() -> refresh());
		tb.separator();
		// Each check item reflects the current `viewMode`, `viewSource` and highlight values as
		// read when this builder runs.
		tb.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", mgr -> {
			mgr.addCheck("All", viewMode == ProsetCompareViewMode.all, checked -> changeViewMode(ProsetCompareViewMode.all));
			mgr.addCheck("Modified", viewMode == ProsetCompareViewMode.modified, checked -> changeViewMode(ProsetCompareViewMode.modified));
			mgr.addCheck("Differences", viewMode == ProsetCompareViewMode.difference, checked -> changeViewMode(ProsetCompareViewMode.difference));
			mgr.addCheck("Same", viewMode == ProsetCompareViewMode.same, checked -> changeViewMode(ProsetCompareViewMode.same));
			mgr.addCheck("Errors", viewMode == ProsetCompareViewMode.error, checked -> changeViewMode(ProsetCompareViewMode.error));
			mgr.addCheck("No Access", viewMode == ProsetCompareViewMode.noaccess, checked -> changeViewMode(ProsetCompareViewMode.noaccess));
			mgr.addCheck("Any Access", viewMode == ProsetCompareViewMode.anyaccess, checked -> changeViewMode(ProsetCompareViewMode.anyaccess));
			mgr.addCheck("Read Access", viewMode == ProsetCompareViewMode.read, checked -> changeViewMode(ProsetCompareViewMode.read));
			mgr.addCheck("Edit Access", viewMode == ProsetCompareViewMode.edit, checked -> changeViewMode(ProsetCompareViewMode.edit));
			mgr.addCheck("Any Not Applicable", viewMode == ProsetCompareViewMode.not_applicable, checked -> changeViewMode(ProsetCompareViewMode.not_applicable));
			mgr.separator();
			// Source choices are independent of the view mode above, so picking a source keeps the
			// current mode.
			mgr.addCheck("Both", viewSource.isBoth(), checked -> changeViewSource(ProsetCompareViewSource.both));
			mgr.addCheck("From Org Local", viewSource.isLocal(), checked -> changeViewSource(ProsetCompareViewSource.org_local));
			mgr.addCheck("From Managed Packages", viewSource.isPackaged(),
					checked -> changeViewSource(ProsetCompareViewSource.packaged));
			mgr.separator();
			mgr.addCheck("Higilight Differences", highlightDifferences, checked -> toggleDifferenceHighlight(checked));
		});
		// The keys "entities" and "prosets" are read back in `createGrid` to reapply the current
		// search text to each freshly fetched model.
		tb.addSearch("entities", "Search Fields", "Search Fields", val -> filterFields(val));
		tb.addSearch("prosets", "Search Profiles/Permsets", "Search Profiles/Permsets", val -> filterPermSets(val));
		tb.separator();
		tb.button("access_none4.png", "Revoke all access", () -> setAccess(FieldAccessType.none));
		tb.button("access_read.png", "Grant Read access", () -> setAccess(FieldAccessType.read));
		tb.button("access_update.png", "Grant Edit access", () -> setAccess(FieldAccessType.edit));
		tb.buttonRevert(null, "Revert selected changes", () -> resetChanges());
		tb.separator();
		tb.buttonSave(() -> saveChanges());
		tb.separator();
		tb.addStatus();
	}

	private void toggleDifferenceHighlight(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		// Before the first fetch there is no grid yet; the setting is applied when it is created
		if (dataProvider == null || grid == null)
			return;
		dataProvider.setHighlightDifferences(highlightDifferences);
		grid.redraw();
	}

	/**
	 * The query is not stored in a field here; `createGrid` reads it back from the toolbar search
	 * box instead.
	 */
	public void filterPermSets(String query) {
		if (grid == null)
			return;
		model.filterProsets(query);
		grid.refresh();
		updateStatus();
	}

	public void filterFields(String query) {
		this.query = query;
		filterFields();
	}

	private void changeViewSource(ProsetCompareViewSource viewSource) {
		this.viewSource = viewSource;
		filterFields();
	}

	private void changeViewMode(ProsetCompareViewMode viewMode) {
		this.viewMode = viewMode;
		filterFields();
	}

	/**
	 * Applies mode, source and query together, so a change to any one of them reapplies all three.
	 * This is a no-op before a grid exists.
	 */
	public void filterFields() {
		if (grid == null)
			return;
		model.filterFields(viewMode, viewSource, query);
		grid.refresh();
		updateStatus();
	}

	/**
	 * Requires at least one proset and one object, and asks for confirmation before discarding
	 * unsaved edits. Only after that does it start the background fetch.
	 */
	private void refresh() {
		if (selectedProsets.isEmpty()) {
			tb.setStatusError("Please select one or more Profiles/Permsets and try again");
			return;
		}
		if (selectedSobjects.isEmpty()) {
			tb.setStatusError("Please select one or more objects to fetch Field Security details");
			return;
		}
		if (model != null && model.anyUpdated()) {
			if (!Utils.openQuestion("Changes Pending",
					"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?"))
				return;
		}
		tb.setStatus("Fetching details...");
		refresher.runInExecutingWidget(this, "Fetching Field Security Details...", monitor -> {
			try {
				// The new model is kept local and only becomes the widget's model inside
				// `createGrid` on the UI thread, so the old grid stays consistent until the swap.
				FieldSecurityModel model = new FieldSecurityModel(
						handler.getFieldSecurityDetails(selectedProsets, Dtils.mapValues(selectedSobjects, (SobjectSummary v) -> v.getName()), monitor));

				// The widget may have been closed during the fetch, in which case there is no UI
				// left to update.
				if (Utils.isDisposed(comp))
					return;

				Utils.syncExec(() -> {
					Utils.disposeChildren(comp);
					createGrid(model);
					updateStatus();
					comp.layout();
				});
			} catch (Exception e) {
				if (Utils.isDisposed(comp))
					return;
				Utils.syncExec(() -> {
					tb.setStatus("Error: " + e.getMessage());
					Utils.disposeChildren(comp);
					// Clearing the grid turns the toolbar actions into no-ops until the next
					// successful refresh.
					grid = null;
					comp.layout();
					Utils.handleException(e);
				});
			}
		});
	}

	/**
	 * Shows the model's status once data is loaded; otherwise it shows, for example, "3 objects
	 * selected".
	 */
	private void updateStatus() {
		if (tb == null)
			return;
		if (model != null)
			tb.setStatus(model.getStatus());
		else
			tb.setStatus(selectedSobjects.size() + " objects selected");
	}

	private void createGrid(FieldSecurityModel model) {
		this.model = model;
		// The grid is cleared before the empty check so that, when there are no fields, the
		// actions stay disabled even though the model is set.
		grid = null;
		if (model.getFields().isEmpty()) {
			new ErrorText(comp,
					"There are no Fields in this object, which can be security managed. Please add new Fields and then try again or select objects which have security managable fields.");
			return;
		}
		// Reapplies the current mode, source and both search texts before the providers are built,
		// so a refresh keeps the user's filters.
		model.filterFields(viewMode, viewSource, tb.getSearchQuery("entities"));
		model.filterProsets(tb.getSearchQuery("prosets"));
		updateStatus();
		rowHeaderProvider = new FieldSecurityRowProvider(model);

		dataProvider = new FieldSecurityDataProvider(model);

		colHeaderProvider = new FieldSecurityColumnProvider(model);

		dataProvider.setHighlightDifferences(highlightDifferences);

		// The grid is not editable; cells change only through the toolbar buttons and context-menu
		// actions.
		DatagridOptions options = new DatagridOptions()
				.setRowProvider(rowHeaderProvider)
				.setColumnProvider(colHeaderProvider)
				.setDataProvider(dataProvider)
				.setDefaultColumnHeaderHeight(60)
				.setDebugMenu(false)
				.setEditable(false)
				.setNullString("")
				.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2())
				.setExportRowHeaderColumnName("Field")
				.setMenuProvider(mgr -> {
					addMenuItems(mgr);
				});

		grid = new Datagrid(comp, options);
	}

	/**
	 * Adds nothing when no cell is selected. Copy Access appears only when exactly one column is
	 * selected and the model has more than one proset, since it needs one source column and at
	 * least one other target. View Errors depends on the anchor cell rather than the whole
	 * selection.
	 */
	private void addMenuItems(DatagridMenuRequest req) {
		DatagridSelection sel = grid.getSelection();
		if (!sel.isSelected())
			return;
		RfeMenuManager mgr = req.getMenuManager();
		if (sel.getSelectedColumns().size() == 1 && model.getProsets().size() > 1) {
			mgr.addMenu("Copy Access", null, copyMgr -> {
				copyMgr.add("To other Profiles/Permsets", () -> copyToOthers());
				copyMgr.add("To selected Profiles/Permsets", () -> copyToSelectFew());
			});
		}

		mgr.addMenu("Open Salesforce UI", null, openMgr -> {
			openMgr.add("Profile/Permset View Page", () -> {
				for (Integer colIndex : sel.getSelectedColumns()) {
					Proset proset = model.getProset(colIndex);
					// Profiles and permission sets open on different sections of their Salesforce
					// page, chosen by the `s` parameter.
					if (proset.isProfile())
						proset.getConnection().openSalesforcePath(proset.getId() + "?s=ObjectsAndTabs");
					else
						proset.getConnection().openSalesforcePath(proset.getId() + "?s=EntityPermissions");
				}
			});
		});

		if (model.hasErrors(req.getAnchorColumn(), req.getAnchorRow()))
			mgr.add(Utils.newAction("View Errors", () -> {
				Utils.showError("Save Errors", model.getErrors(req.getAnchorColumn(), req.getAnchorRow()).toString());
			}));

	}

	private void copyToSelectFew() {

		DatagridSelection sel = grid.getSelection();

		// Takes the first selected column as the source; the menu only offers this action when
		// exactly one column is selected.
		Proset from = model.getProset(sel.getSelectedColumns().get(0));
		List<Proset> toCopy = ProsetPickerMenuHandler.getProsetsToCopy(from, model.getProsets());
		// An empty pick list means nothing is copied and the grid is left as it is.
		if (!toCopy.isEmpty()) {
			model.copyAccess(sel.getSelectedRows(), from, toCopy);
			grid.redraw();
		}
	}

	private void copyToOthers() {
		DatagridSelection sel = grid.getSelection();
		model.copyAccessToOthers(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		grid.redraw();
	}

	/**
	 * Applies the type to every selected column-and-row pair, e.g. 2 columns by 3 rows gives 6
	 * `setPermission` calls. It ends with a redraw rather than a refresh.
	 */
	private void setAccess(FieldAccessType type) {
		if (grid == null)
			return;
		DatagridSelection selection = grid.getSelection();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.setPermission(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), type);
			}
		}
		grid.redraw();
	}

	/**
	 * Resets each selected column-and-row pair back through the model, then redraws the grid.
	 */
	public void resetChanges() {
		if (Utils.isDisposed(grid))
			return;
		DatagridSelection selection = grid.getSelection();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.resetPermission(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		grid.redraw();
	}

	/**
	 * Collects changes first and stops with a message when there are none. The confirmation shows
	 * the count before anything is sent.
	 */
	public void saveChanges() {
		if (grid == null)
			return;
		List<FieldPermission> changes = model.getUpdatedPermissions();
		if (changes.isEmpty()) {
			Utils.showError("No Changes", "No permission changes have been made!");
			return;
		}
		if (!Utils.openQuestion("Save Changes",
				"Are you sure you want to save " + changes.size() + " assignment changes to Salesforce?"))
			return;

		refresher.runInExecutingWidget(this, "Saving Changes...", (monitor) -> {

			// The total number of steps is not known in advance, so the task is started as
			// `UNKNOWN`.
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// Clears errors from any earlier save so only this save's failures remain;
				// `processSaveStatus` then records the outcome in the model.
				model.clearErrors();
				handler.saveFieldSecurityDetails(changes, monitor);
				model.processSaveStatus();
				Utils.syncExec(() -> {
					// Uses refresh rather than redraw so the grid reloads from the model after the
					// save status has been processed.
					grid.refresh();
					if (model.hasAnyErrors())
						Utils.showError("Error Saving Changes",
								"There were errors saving the permission changes. Please check the cells highlighted in Red color to know more about individual errors.");
				});
			} catch (Exception e) {
				Utils.handleException(e);
			}

		});

	}

	/**
	 * Only replaces the list used by the next Refresh; the current grid keeps the model it was
	 * built from.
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
