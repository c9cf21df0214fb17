/*
 * Presents one connection's report folders and reports as an editable tree table, and only when
 * the license is enterprise. The constructor builds the toolbar and the grid, then refresh loads
 * the root folders in the background and sets them as the grid input. The children provider
 * fetches each folder's reports in a job when the folder is first expanded. Edits, deletes, new
 * folders and drag-and-drop moves change only the in-memory records under rootFolders. save hands
 * that whole tree to the handler, then removes the deleted records that did not error. The search
 * boxes and the Show menu call filter, which stores daysOld and showOnly and re-runs the tree so
 * that filterRecord can hide reports.
 */
package com.raldefen.renrotix.internal.reportsmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableChildrenProvider;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableDndProvider;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.model.query.FolderRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.reportsmgmt.model.ReportRecord;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;

public class ReportMgmtWidget extends ConnectionColorComposite {

	private RfeToolBar tb;
	private RfeMarginComposite container;
	private Datatable<SfdcRecord> grid;
	/**
	 * Top-level list and grid input. It is null until the first background load finishes and is
	 * replaced on every refresh; new root folders are inserted at index 0.
	 */
	private List<SfdcRecord> rootFolders;
	/**
	 * Parsed from the "unused" search box. It is -1 when the box is blank or not a number, and any
	 * value of zero or less turns off the age test in filterRecord.
	 */
	private int daysOld;

	/**
	 * Selects which reports pass filterRecord; folders are not affected by it.
	 */
	enum ShowOnly {
		changed, error, all
	}

	/**
	 * Runs the load and the save behind a busy message; its ensureNotRunning check keeps refresh
	 * from starting while one is already running.
	 */
	private Refresher refresher = new Refresher();
	private ReportMgmtHandler handler;
	private ShowOnly showOnly = ShowOnly.all;
	private RfeSash sash;

	private ReportMgmtDetailsWidget widget;

	public ReportMgmtWidget(Composite comp, Connection conn) {
		super(comp, conn);
		this.handler = conn.getReportMgmtHandler();

		// Without an enterprise license the constructor returns here, so tb, container and grid
		// stay null and only the error text is shown.
		if (!LicenseLimits.instance.isEnterprise()) {
			new ErrorText(this, "Report Management feature is available in Enterprise Edition");
			return;
		}

		createToolBar(this);
		container = new RfeMarginComposite(this);

		createGrid();
		// The grid is built before refresh so the background load has a table to fill; refresh
		// still creates the grid itself if it is null.
		refresh();
	}

	private void createToolBar(Composite comp) {
		tb = new RfeToolBar(comp);
		tb.buttonRefresh(this::refresh);
		tb.separator();
		tb.addSearchRows(val -> filter());
		// The "unused" key is read back in filter to set daysOld.
		tb.addSearch("unused", "Not used in days", "Specify number of days old used reports to show", val -> filter());
		tb.addMenu("Show", null, mgr -> {
			// The checked argument is ignored: picking an entry always switches to that mode and
			// re-filters.
			mgr.addCheck("All", showOnly == ShowOnly.all, checked -> {
				showOnly = ShowOnly.all;
				filter();
			});
			mgr.addCheck("Changes", showOnly == ShowOnly.changed, checked -> {
				showOnly = ShowOnly.changed;
				filter();
			});
			mgr.addCheck("Errors", showOnly == ShowOnly.error, checked -> {
				showOnly = ShowOnly.error;
				filter();
			});
		});
		tb.separator();
		tb.buttonNew("Root Folder", "Let's you create a new root folder", () -> newRootFolder());
		tb.buttonDelete(this::delete);
		tb.buttonRevert(this::revert);
		tb.buttonSave(this::save);

		tb.separator();
		tb.addStatus();
	}

	/**
	 * Creates a shared, new-flagged root folder at the top of the list and selects it; it relies
	 * on rootFolders having been loaded.
	 */
	private void newRootFolder() {
		var folder = new FolderRecord();
		folder.setAccessType("Shared");
		folder.setNew(true);
		rootFolders.add(0, folder);
		grid.refresh();
		grid.setSelection(folder);
	}

	private void save() {
		if (grid == null) {
			tb.setStatusError("Please make one or more changes and try again");
			return;
		}

		// The result is used as two lists: index 0 holds the updated records and index 1 the
		// deleted ones. For example, 3 edits and 1 delete produce the prompt "[3 updates and 1
		// deletes]".
		var splits = Dtils.splitLists(allRecords(rootFolders), v -> v.isUpdated(), v -> v.isDeleted());
		var updatedRecs = splits.get(0);
		var deletedRecs = splits.get(1);

		var changedRecs = updatedRecs.size() + deletedRecs.size();
		if (changedRecs == 0) {
			tb.setStatusError("There are no changes to be saved!");
			return;
		}

		if (!Utils.openQuestion("Save Changes?", new StringBuilder(
				"Are you sure you want to save Reports changes [").append(updatedRecs.size()).append(" updates and ")
						.append(deletedRecs.size()).append(" deletes]?").toString()))
			return;

		// The handler receives the full root list rather than only the changed records; afterwards
		// each record's errored flag decides what happens to it locally.
		refresher.runInExecutingWidget(this, "Saving Report changes. Please wait...", monitor -> {
			conn.getReportMgmtHandler().save(rootFolders, monitor);

			var erroredCount = new AtomicInteger();
			// allRecords returns a separate flat list, so removing records from the live parent
			// and root lists during this loop does not disturb the iteration. Errored records keep
			// their flags, so they stay highlighted and remain pending for another save.
			for (var rec : allRecords(rootFolders)) {
				if (!rec.isErrored()) {
					if (rec.isDeleted() && rec.getParentRecord() != null)
						((FolderRecord) rec.getParentRecord()).removeChild(rec);
					else if (rec.isDeleted())
						rootFolders.remove(rec);
					else if (rec.isUpdated())
						rec.saved();
				} else
					erroredCount.incrementAndGet();
			}

			// Grid changes must run on the display thread, so the tree is re-set from rootFolders
			// and the error dialog is shown there.
			Utils.syncExec(() -> {
				grid.setInput(rootFolders);
				if (erroredCount.get() > 0)
					Utils.showError("Errors while saving reports",
							"There were some errors while saving the reports. Errored entries are highlighted in Red.");
			});
		});
	}

	/**
	 * Flattens the tree depth-first, each folder before its descendants. For a root A holding
	 * report r1 and folder B with report r2, the result is [A, r1, B, r2]; a null list gives an
	 * empty result.
	 */
	private List<SfdcRecord> allRecords(List<? extends SfdcRecord> recs) {
		var all = new ArrayList<SfdcRecord>();
		if (recs != null)
			for (SfdcRecord rec : recs) {
				all.add(rec);
				if (rec instanceof FolderRecord)
					all.addAll(allRecords(((FolderRecord) rec).getChildren()));
			}
		return all;
	}

	private void revert() {
		if (!isSelected()) {
			tb.setStatusError("Please select one or more Reports and try again");
			return;
		}

		// clearChanges drops each selected record's pending edits; the whole grid is then redrawn.
		grid.getSelections().forEach(rec -> {
			rec.clearChanges();
		});
		grid.refresh();
	}

	/**
	 * Also false when the grid was never built because the license check returned early.
	 */
	private boolean isSelected() {
		if ((grid != null && grid.isSelected()))
			return true;

		return false;
	}

	private void delete() {
		if (!isSelected()) {
			tb.setStatusError("Please select one or more Reports and try again");
			return;
		}

		// A single selected report that has a dashboard name blocks the whole delete. Folders
		// yield null from getReportValue, so they never block it.
		var anyDashboardRefs = grid.getSelections().stream()
				.filter(rec -> Dtils.isNotBlank(getReportValue(rec, r -> r.getDashboardName()))).findAny().isPresent();

		if (anyDashboardRefs) {
			Utils.showError("Referred to Dashboards",
					"One or more of the selected reports are used in Dashboards and hence cannot be deleted. To delete such Reports, they need to be removed from Dashboard usage.");
			return;
		}

		// Deleting only marks records, and save removes them. A folder also marks its whole
		// subtree.
		grid.getSelections().forEach(rec -> {
			rec.setDeleted(true);
			if (rec instanceof FolderRecord)
				((FolderRecord) rec).setDeletedRecursively(true);
		});

		grid.refresh(grid.getSelections());
	}

	private void move() {

	}

	private void filter() {
		if (grid == null) {
			Utils.setStatusError("Grid is not initialized yet!");
			return;
		}
		// For example "30" becomes 30, and blank or non-numeric input becomes -1.
		daysOld = Dtils.parseInt(tb.getSearchQuery("unused"), -1);

		grid.setSearchRows(null);
		grid.setSearchRows(tb.getSearchDataQuery());
		// Reports sit below the root folders, so the tree asks for the folders' children again.
		grid.refresh();
	}

	private void createGrid() {
		DatatableOptions<SfdcRecord> options = new DatatableOptions<>();
		options.setTableId(this.getClass().getCanonicalName());

		options.setShowFilter(false);
		options.setStatusConsumer(s -> tb.setStatus(s));
		options.setPreserveSelectionOnNewInput(false);
		options.setRecordsPlural("Reports");
		// Background colour comes from the record's deleted colour, so rows marked deleted stand
		// out until they are saved or reverted.
		options.setBgColorProvider(v -> v.getDeletedColor());
		options.setEditable(true);
		// Columns stay read-only unless a column sets editable itself, and an edit opens on a
		// single click.
		options.setColumnsEditableByDefault(false);
		options.setEditOnSingleClick(true);
		options.setMenuHandler(this::addMenuItems);
		options.setDeleteStatusProvider(v -> v.isDeleted());
		options.setTree(true);
		options.setChildrenProvider(getChildrenProvider());
		options.setVirtual(false);
		options.setSelectionHandler(sels -> handleSelectionChange(sels));
		options.setDndProvider(getDndProvider());

		options.setMenuHandler(mgr -> addMenuItems(mgr));

		var colName = options.addColumn("Name", DatatableColType.text, 500, v -> v.getName());
		colName.setImageProvider(v -> ImageProvider.getImage(v));
		colName.setEditable(true);
		colName.setEditorValueGetter(rec -> Dtils.emptyIfNull(rec.getName()));
		// An edit is stored on the record under the field name "Name" through updateField, not
		// applied directly to the displayed value.
		colName.setEditorValueSetter((rec, value) -> rec.updateField("Name", value));

		DatatableCol<SfdcRecord> colDevName = options.addColumn("Developer Name", DatatableColType.text, 300,
				v -> v.getDeveloperName());
		colDevName.setName("DeveloperName");
		colDevName.setEditable(true);
		colDevName.setEditorValueSetter((rec, value) -> rec.updateField("DeveloperName", value));

		DatatableCol<SfdcRecord> colParent = options.addColumn("Parent", DatatableColType.text, 300,
				this::getParent);
		colParent.setName("FolderName");
		colParent.setEditableOffline(true);

		options.addColumn("Namespace", DatatableColType.text, 75, v -> v.getNamespacePrefix());

		// Access Type and Public Access show values only for root folders; every other row gets
		// null.
		var colAccessType = options.addColumn("Access Type", DatatableColType.text, 150,
				v -> getRootFolderValue(v, f -> f.getAccessType()));
		colAccessType.setEditable(true);
		colAccessType.setPicklistValues(Dtils.listOf("Hidden", "Shared"));
		colAccessType.setEditorValueSetter((rec, value) -> rec.updateField("AccessType", value));

		var colPublicAccess = options.addColumn("Public Access", DatatableColType.text, 150,
				v -> getRootFolderValue(v, f -> (f.isReadonly() ? "Read Only" : "Read Write")));
		colPublicAccess.setEditable(true);
		colPublicAccess.setPicklistValues(Dtils.listOf("Read Only", "Read Write"));
		// The picklist label is stored as a boolean: "Read Only" or null gives true and "Read
		// Write" gives false. Edits on non-folder rows are dropped.
		colPublicAccess.setEditorValueSetter((rec, value) -> {
			if (rec instanceof FolderRecord)
				rec.updateField("IsReadonly", value == null || value.toString().equalsIgnoreCase("Read Only"));
		});

		// The Dashboard column appears only when the handler reports custom report ids as enabled.
		if (handler.isCustomReportIdEnabled()) {
			options.addColumn("Dashboard", DatatableColType.text, 150, v -> v.getString("Dashboard"));
		}

		// The report-only columns use getReportValue, so folder rows show them empty.
		options.addColumn("Scheduled By", DatatableColType.text, 150, v -> getReportValue(v, r -> r.getScheduledBy()));
		options.addColumn("Scheduled Cron", DatatableColType.text, 150,
				v -> getReportValue(v, r -> r.getScheduledCron()));

		options.addColumn("Format", DatatableColType.text, 75, v -> getReportValue(v, r -> r.getFormat()));

		options.addColumn("Last Run Date", DatatableColType.datetime, 150,
				v -> getReportValue(v, r -> r.getLastRunDate()));

		options.addColumn("Created By", DatatableColType.text, 150, v -> v.getCreatedByName());
		options.addColumn("Created Date", DatatableColType.datetime, 150, v -> v.getCreatedDate());

		options.addColumn("Modified By", DatatableColType.text, 150, v -> v.getModifiedByName());
		options.addColumn("Modified Date", DatatableColType.datetime, 150, v -> v.getModifiedDate());

		grid = new Datatable<>(container, options);
	}

	/**
	 * Root folders have no parent record, so their Parent cell is null.
	 */
	private String getParent(SfdcRecord v) {
		if (v.getParentRecord() == null)
			return null;
		return v.getParentRecord().getName();
	}

	private DatatableDndProvider<SfdcRecord> getDndProvider() {
		return new DatatableDndProvider<SfdcRecord>() {

			@Override
			public boolean performDrop(List<SfdcRecord> source, SfdcRecord target) {
				// Drops are accepted only onto a folder. Each dragged record is first detached
				// from its parent folder, or from the root list when it has none, then attached
				// under the target.
				if (!source.isEmpty() && target != null && target instanceof FolderRecord) {
					FolderRecord targetFolder = (FolderRecord) target;
					for (SfdcRecord rec : source) {
						FolderRecord parentFolder = (FolderRecord) rec.getParentRecord();
						if (parentFolder != null)
							parentFolder.removeChild(rec);
						else
							rootFolders.remove(rec);

						// A report also takes the target's developer name as its folder, so the
						// move is kept as a field change on the report.
						if (rec instanceof ReportRecord) {
							((ReportRecord) rec).setFolder(targetFolder.getDeveloperName());
							targetFolder.addChild(rec);
						}

						if (rec instanceof FolderRecord)
							targetFolder.addChild(rec);
					}

					grid.refresh();

					return true;
				}
				return false;
			}
		};
	}

	private void handleSelectionChange(List<SfdcRecord> sels) {

	}

	/**
	 * Gives the function's result for reports and null for any other record type.
	 */
	private <T> T getReportValue(SfdcRecord rec, Function<ReportRecord, T> func) {
		if (rec instanceof ReportRecord) {
			return func.apply((ReportRecord) rec);
		}
		return null;
	}

	/**
	 * Gives the function's result only for folders whose isRootFolder is true, and null otherwise.
	 */
	private <T> T getRootFolderValue(SfdcRecord rec, Function<FolderRecord, T> func) {
		if (rec instanceof FolderRecord && ((FolderRecord) rec).isRootFolder()) {
			return func.apply((FolderRecord) rec);
		}
		return null;
	}

	private void addMenuItems(RfeMenuManager mgr) {
		if (!grid.isSelected())
			return;

		var selSize = grid.getSelections().size();
		var rec = grid.getSelection();
		// New Folder is offered only when exactly one folder is selected.
		if (selSize == 1 && rec instanceof FolderRecord)
			mgr.add("New Folder", () -> addSubFolder());

		RfeMenuManager subMgr = mgr.addMenu("Open Salesforce UI");
		subMgr.add("Run Report", () -> openSalesforceUIRunReport());
		subMgr.add("Edit Report", () -> openSalesforceUIEditReport());

		// The dashboard entries appear when more than one record is selected or when the single
		// selection is a report with a dashboard id.
		if (grid.getSelections().size() > 1
				|| Dtils.isNotBlank(getReportValue(grid.getSelection(), v -> v.getDashboardId()))) {
			subMgr.separator();
			subMgr.add("View Dashboard", () -> openSalesforceUIViewDashboards());

			subMgr.add("Edit Dashboard", () -> openSalesforceUIEditDashboards());
		}
	}

	/**
	 * Adds a new-flagged child under the selected folder, then refreshes, expands and selects it
	 * so it is ready for editing.
	 */
	private void addSubFolder() {
		var rec = grid.getSelection();
		if (rec instanceof FolderRecord) {
			var folder = new FolderRecord();
			folder.setNew(true);
			((FolderRecord) rec).addChild(folder);
			grid.refresh(rec);
			grid.expand(rec);
			grid.setSelection(folder);
		}
	}

	private void openSalesforceUIEditDashboards() {
	}

	private void openSalesforceUIViewDashboards() {
	}

	private void openSalesforceUIRunReport() {
	}

	private void openSalesforceUIEditReport() {
	}

	private boolean filterRecord(ReportRecord rec) {
		// With daysOld 30, a report last active 45 days ago passes (45 > 30) and one active 10
		// days ago is hidden; with daysOld -1 every report passes this test.
		boolean filterRecord = daysOld <= 0 || Utils.diffInDays(rec.getLastActivityDate()) > daysOld;

		if (!filterRecord)
			return false;

		// The Show mode is applied after the age test: errors keeps only errored reports, and
		// changes keeps only updated or deleted ones.
		if (showOnly == ShowOnly.error && !rec.isErrored())
			return false;

		if (showOnly == ShowOnly.changed && !rec.isDeleted() && !rec.isUpdated())
			return false;

		return true;
	}

	private void refresh() {
		if (!refresher.ensureNotRunning())
			return;

		// Asks before discarding when any record in the root list is updated or deleted; declining
		// stops the refresh.
		if (!Dtils.filter(rootFolders, entry -> entry.isUpdated() || entry.isDeleted()).isEmpty()) {
			if (!Utils.openQuestion("Discard Changes",
					"There are some unsaved changes. Do you wish to discard them and refresh the Reports?"))
				return;
		}

		refresher.runInExecutingWidget(container, "Fetching Report details...", monitor -> {
			// Runs off the display thread and replaces the whole list, which drops any in-memory
			// edits.
			rootFolders = (List<SfdcRecord>) conn.getReportMgmtHandler().getRootFolders(monitor);
			Utils.syncExec(() -> {
				if (grid == null)
					createGrid();

				grid.setInput(rootFolders);
			});
		});
	}

	private DatatableChildrenProvider<SfdcRecord> getChildrenProvider() {
		return new DatatableChildrenProvider<SfdcRecord>() {
			@Override
			public List<SfdcRecord> getChildren(SfdcRecord v) {
				// Reports are leaves. A folder whose reports were already fetched returns its
				// children through the filters.
				if (v instanceof ReportRecord)
					return null;

				var rec = (FolderRecord) v;
				// Reports pass through the Show and unused-days filters; subfolders always show.
				if (rec.isReportsRetrieved())
					return Dtils.filter(rec.getChildren(), c -> !(c instanceof ReportRecord) || filterRecord((ReportRecord) c));

				// The processing flag stops repeated tree requests from starting a second fetch
				// for the same folder while one is running.
				if (v.isProcessing())
					return null;
				v.setProcessing(true);

				// Children are loaded in the background; the tree is refreshed once they arrive
				grid.update(v);
				// Returns null at once and fills the node later. The finally block clears the flag
				// and redraws the node even when the fetch fails, so a later expand can try again.
				conn.runInJob("Fetching Children...", monitor -> {
					try {
						handler.fetchChildReports(rec, monitor);
						Utils.syncExec(() -> grid.refresh(v));
					} finally {
						v.setProcessing(false);
						Utils.syncExec(() -> grid.update(v));
					}
				});

				return null;
			}

			@Override
			public Boolean hasChildren(SfdcRecord v) {
				// Before its reports are fetched, a folder always reports children so that the
				// expander shows. After the fetch, the answer comes from the unfiltered child
				// list, so the expander can still show when the filters hide every report.
				if (v == null || v instanceof ReportRecord)
					return false;

				var rec = (FolderRecord) v;
				if (rec.isReportsRetrieved()) {
					if (rec.getChildren() != null && !rec.getChildren().isEmpty())
						return true;
					return false;
				}

				return true;
			}

			@Override
			public Integer getChildrenCount(SfdcRecord elem) {
				return null;
			}
		};
	}

}
