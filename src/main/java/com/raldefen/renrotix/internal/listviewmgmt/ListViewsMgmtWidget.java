/*
 * SWT composite that lets a user load, edit, mark for deletion and save list views through a
 * toolbar and an editable grid. The grid is created lazily on the first load, so toolbar actions
 * check for a null grid first. Edits change ListViewMgmtEntry objects only in memory. Save splits
 * the changed rows into deletes and updates, passes them to the connection's ListViewsHandler in a
 * background task, and then on the UI thread marks successful updates as saved and drops
 * successful deletes. Objects picked from the toolbar narrow what each refresh loads.
 */
package com.raldefen.renrotix.internal.listviewmgmt;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class ListViewsMgmtWidget extends RfeFillingComposite {

	private Connection conn;
	private List<SobjectSummary> objects = new ArrayList<>();
	private DatatableGrid<ListViewMgmtEntry> grid;
	private RfeToolBar tb;
	private Composite container;
	private Refresher refresher = new Refresher();

	public ListViewsMgmtWidget(Composite parent, Connection conn, String sobject, boolean showConnectionColor) {
		super(parent);
		this.conn = conn;

		// Without the licensed feature only an error message is shown, and no toolbar, container
		// or grid is created.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "List Views Management feature is available in Enterprise Edition");
			return;
		}
		// With showConnectionColor, the toolbar and container go inside a connection-coloured
		// wrapper; otherwise they go directly into this composite.
		Composite ccomp = showConnectionColor ? new ConnectionColorComposite(this, conn): this;
		createToolBar(ccomp);
		container = new RfeMarginComposite(ccomp);

		// This placeholder text stays in the container until the first refresh clears it and the
		// grid takes its place.
		new DisplayText(container, "Please refresh to fetch all list views. If you want to manage listviews of select set of objects, please select those objects and try again.");
	}

	/**
	 * Only Label and Name are editable, because columns are read-only by default. A changed label
	 * or name tags its cell RENROTIX_UPDATED, while row-level styling comes from getConfigLabels.
	 */
	private void createGrid(Composite comp) {
		DatatableOptions<ListViewMgmtEntry> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());
		options.setShowFilter(false);
		options.setStatusConsumer(s -> tb.setStatus(s));
		options.setConfigLabelsProvider(v -> getConfigLabels(v));
		options.setTooltipProvider(v -> getTooltip(v));

		options.setEditable(true);
		options.setEditOnSingleClick(true);
		options.setColumnsEditableByDefault(false);
		options.setMenuHandler(mgr -> addMenuItems(mgr));
		// The grid's save shortcut goes through the same confirmation flow as the toolbar Save
		// button.
		options.getGridOptions().setSaveListener(() -> save());

		options.addColumn("Sobject", DatatableColType.text, 150, v -> v.getSobject());

		DatatableCol<ListViewMgmtEntry> col = options.addColumn("Label", DatatableColType.text, 150, v -> v.getLabel());
		col.setEditable(true);
		// The editor value is converted with TypeUtils.toString before it is stored on the entry.
		col.setEditorValueSetter((entry, newValue) -> entry.setLabel(TypeUtils.toString(newValue)));
		col.setConfigLabelsProvider(v -> v.isLabelChanged() ? Dtils.listOf("RENROTIX_UPDATED") : null);

		col = options.addColumn("Name", DatatableColType.text, 150, v -> v.getName());
		col.setEditable(true);
		col.setEditorValueSetter((entry, newValue) -> entry.setName(TypeUtils.toString(newValue)));
		col.setConfigLabelsProvider(v -> v.isNameChanged() ? Dtils.listOf("RENROTIX_UPDATED") : null);

		options.addColumn("Scope", DatatableColType.text, 150, v -> v.getScope());
		options.addColumn("Advanced Filter", DatatableColType.text, 150, v -> v.getAdvancedFilter());
		options.addColumn("Division", DatatableColType.text, 150, v -> v.getDivision());
		options.addColumn("Queue", DatatableColType.text, 150, v -> v.getQueue());
		options.addColumn("Language", DatatableColType.text, 150, v -> v.getLanguage());
		options.addColumn("Fields Count", DatatableColType.int_, 150, v -> v.getFieldsCount());
		options.addColumn("Filters Count", DatatableColType.int_, 150, v -> v.getFiltersCount());
		options.addColumn("Fields", DatatableColType.text, 150, v -> v.getFieldsString());
		options.addColumn("Filters", DatatableColType.text, 150, v -> v.getFiltersString());
		options.addColumn("Created By", DatatableColType.text, 150, v -> v.getCreatedBy());
		options.addColumn("Created Date", DatatableColType.datetime, 200, v -> v.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 150, v -> v.getModifiedBy());
		options.addColumn("Modified Date", DatatableColType.datetime, 200, v -> v.getModifiedDate());

		grid = new DatatableGrid<>(comp, options);
	}

	private void addMenuItems(RfeMenuManager mgr) {
		if (grid.isSelected()) {
			mgr.add("Open Salesorce UI", () -> openInSalesforce());
		}
	}

	private void openInSalesforce() {
		// Opens one page per selected entry, built from that entry's Id.
		grid.getSelections().forEach(entry -> conn.openSalesforcePath("/ui/list/FilterEditPage?id="+entry.getId()));
	}

	private String getTooltip(ListViewMgmtEntry v) {
		if (v.getErrors().isEmpty()) return null;
		return "Errors: " + Dtils.toSpacedCsv(v.getErrors());
	}

	/**
	 * Errors take precedence over deletion, so an errored row that is marked deleted shows only
	 * the error style. Rows with neither get an empty list.
	 */
	private List<String> getConfigLabels(ListViewMgmtEntry item) {
		List<String> labels = new ArrayList<>();

		if (!item.getErrors().isEmpty()) {
			labels.add("RENROTIX_ERROR_ROW");
		}
		else if (item.isDeleted()) {
			labels.add("RENROTIX_DELETED");
		}
		return labels;
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.menuSelectObjects(() -> conn, new ObjectPickerOptions2(), () -> objects, sels -> selectObjects(sels));
		tb.buttonRefresh(() -> refresh());
		tb.separator();
		tb.addSearchRows(this::searchData);
		tb.addSearchCols(this::searchFields);
		tb.separator();
		tb.buttonDelete(this::delete);
		tb.buttonRevert(() -> revert());
		tb.buttonSave(() -> save());
		tb.separator();
		tb.addStatus();
	}

	/**
	 * Only the selected rows are reverted. rerender is needed because the entries change in place
	 * and the grid is not notified.
	 */
	private void revert() {
		if (grid == null) return;

		List<ListViewMgmtEntry> sels = grid.getSelections();
		if (sels.isEmpty()) {
			Utils.setStatusError("Please select records to revert changes and try again");
			return;
		}

		for (ListViewMgmtEntry entry : sels) {
			entry.revertChanges();
		}
		grid.rerender();
	}

	/**
	 * Changed rows are those where isUpdated is true, which includes rows marked deleted.
	 * splitLists puts the deleted rows at index 0 and the rest at index 1; for example, 3 changed
	 * rows with 1 marked deleted give 2 updates and 1 delete in the message.
	 */
	private void save() {
		if (grid == null) return;

		List<ListViewMgmtEntry> changedRecords = getChangedRecords();
		if (changedRecords.isEmpty()) {
			Utils.showError("No Changes!", "No changes have been made to Listviews!");
			return;
		}

		List<List<ListViewMgmtEntry>> splits = Dtils.splitLists(changedRecords, v -> v.isDeleted());
		List<ListViewMgmtEntry> deletedRecs = splits.get(0);
		List<ListViewMgmtEntry> updatedRecs = splits.get(1);
		String message = "You have made " + changedRecords.size() + " changes (" + Dtils.toSpacedCsv(Dtils.listOf(
			updatedRecs.isEmpty() ? "" : updatedRecs.size() + " updates",
			deletedRecs.isEmpty() ? "" : deletedRecs.size() + " deletes"
		))  + ").\n\nAre you sure you want to go ahead and save the changes to "+ conn.getName() + "?";
		if (!Utils.openQuestion("Save changes?", message)) return;

		refresher.runInExecutingWidget(this, "Saving changes. It may take a while. Please wait...", monitor -> {

			// Old errors are cleared before the call, so isErrored afterwards reflects only this
			// save.
			changedRecords.forEach(rec -> rec.clearErrors());
			conn.getListViewsHandler().saveChanges(updatedRecs, deletedRecs, monitor);

			// Grid changes must run on the UI thread, and the disposed check covers the widget
			// being closed while the save ran.
			Utils.syncExec(() -> {
				if (Utils.isDisposed(this)) return;

				List<ListViewMgmtEntry> records = grid.getRecords();
				// Failed rows keep their edits and errors so they can be corrected and saved
				// again. Successful deletes are removed from the list handed back to setInput.
				updatedRecs.stream().filter(rec -> !rec.isErrored()).forEach(rec -> rec.changesSaved());
				for (ListViewMgmtEntry rec : deletedRecs) {
					if (!rec.isErrored()) records.remove(rec);
				}
				grid.setInput(records);
			});

		});
	}

	/**
	 * Returns an empty list before the first load, so refresh then skips the pending-changes
	 * prompt.
	 */
	private List<ListViewMgmtEntry> getChangedRecords() {
		if (grid == null) return new ArrayList<>();

		return grid.getRecords().stream().filter(rec -> rec.isUpdated()).collect(Collectors.toList());
	}

	/**
	 * Deletion here is only a mark; nothing is removed from the server until save.
	 */
	private void delete() {
		if (grid == null) return;

		List<ListViewMgmtEntry> sels = grid.getSelections();
		if (sels.isEmpty()) {
			Utils.setStatusError("Please select records to delete and try again");
			return;
		}

		for (ListViewMgmtEntry entry : sels) {
			entry.setDeleted(true);
		}
		grid.rerender();
	}

	/**
	 * Choosing objects reloads right away, limited to their names; an empty selection loads the
	 * list views of every object.
	 */
	private void selectObjects(List<SobjectSummary> sels) {
		objects = sels;
		refresh();
	}

	private void searchData(String val) {
		if (grid == null) return;

		grid.setSearchRows(val);
	}

	private void searchFields(String val) {
		if (grid == null) return;
		grid.setSearchCols(val);
	}

	/**
	 * Before the grid exists, the container holds only placeholder text, which is cleared here.
	 * Pending edits trigger a confirmation prompt because the reload replaces every entry.
	 */
	public void refresh() {
		if (grid == null) {
			Utils.disposeChildren(container);
		}

		if (!getChangedRecords().isEmpty()) {
			if (!Utils.openQuestion("Pending Changes", "There are some pending changes. If you refresh those changes will be disarded.\n\nAre you sure you want to continue?")) return;
		}

		refresher.runInExecutingWidget(container, "Refreshing List Views...", monitor -> {
			List<ListViewMgmtEntry> listviews = conn.getListViewsHandler().getListViews(Dtils.mapValues(objects, obj -> obj.getName()), monitor);
			Utils.syncExec(() -> {
				if (Utils.isDisposed(this)) return;

				setInput(listviews);
			});
		});
	}

	/**
	 * The grid is built on the first load only; later loads reuse it and just replace its rows.
	 */
	private void setInput(List<ListViewMgmtEntry> listviews) {
		if (grid == null) {
			createGrid(container);
		}
		grid.setInput(listviews);
	}

	/**
	 * The monitor is not used; the no-argument save runs its own confirmation and background task.
	 */
	public void save(IProgressMonitor monitor) {
		save();
	}
}
