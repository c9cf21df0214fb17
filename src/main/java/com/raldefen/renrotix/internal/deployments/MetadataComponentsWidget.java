/*
 * Lists the metadata components of one or two org connections in a grid, can compare a source org
 * with a target org, and lets the user build a selection of components. The type tree on the left
 * reports its choices to handleTypesSelection and handleFilter. refreshComponents then fetches
 * lists in a background Refresher job, getMetadataList marks a quick diff from last-modified
 * dates, renderComponents flattens or nests the rows, and filterAndSetInput applies the tree
 * filter on a job before handing the rows to the main grid on the UI thread. The selection lives
 * in selectedComponents, which the checkbox providers of both grids, the menus and the package.xml
 * import all share. viewDiff and deepCompare fetch file content to refine diff statuses, and mode
 * decides which controls exist at all.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.filter.DatatableFilterService;
import com.raldefen.renrotix.internal.common.widgets.CodeLanguage;
import com.raldefen.renrotix.internal.common.widgets.PathMode;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compare.DiffViewerWidget;
import com.raldefen.renrotix.internal.connection.ComboSfdcConnections;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.metadata.model.ReadMetadataFilesResult;
import com.raldefen.renrotix.internal.deployments.model.MetadataComponentFilter;
import com.raldefen.renrotix.internal.deployments.model.MetadataComponentsOptions;
import com.raldefen.renrotix.internal.metadatacomponents.SupportedMetadataTypesDialog;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.ImageProvider;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Metadata Components Widget
 */
public class MetadataComponentsWidget extends RfeFillingComposite implements Initable {
	/**
	 * Main grid of the fetched components; menus, the status line and every row refresh go through
	 * it.
	 */
	private Datatable<MetadataResource> gridMain;
	/**
	 * Grid of the current selection; it is created only when mode enables selection, so every use
	 * outside its own setup checks it for null.
	 */
	private Datatable<MetadataResource> gridSelected;
	private SfdcConn connSource;
	private SfdcConn connTarget;
	/**
	 * Runs background jobs over compRight with a progress message; refreshComponents cancels the
	 * running job before it starts a new one.
	 */
	private Refresher refresher = new Refresher();
	private RfeToolBar tb;
	/**
	 * The user's selection; contains, remove and indexOf depend on MetadataResource equality, and
	 * refreshComponents and initSelection replace the list as a whole so that its entries point to
	 * freshly loaded objects.
	 */
	private List<MetadataResource> selectedComponents = new ArrayList<>();
	private Composite container;
	private MetadataComponentsMode mode;
	/**
	 * Tree items last reported by the type tree; the effective type of the first item picks the
	 * special "Selected" and "Wildcards" views, and an empty list means nothing is shown.
	 */
	private List<MetadataComponentsTreeItem> selectedTypes = new ArrayList<>();
	/**
	 * When true, getName indents child rows and renderComponents nests them with buildTree instead
	 * of clearing parent links.
	 */
	private boolean showAsTree;
	/**
	 * Sorted result of the last fetch; it stays null until the first load finishes, and
	 * renderComponents does nothing while it is null.
	 */
	private List<MetadataResource> components;
	private ComboSfdcConnections cboSourceConn;
	private ComboSfdcConnections cboTargetConn;
	private Consumer<String> titleConsumer;
	private Composite compRight;
	/**
	 * Initial whitespace setting, read from the Eclipse compare plugin's preference store so the
	 * diff viewer starts the same way the compare editor does.
	 */
	private boolean ignoreWhitespace = CompareUIPlugin.getDefault().getPreferenceStore().getBoolean("IGNORE_WHITESPACE");
	private RfeMarginComposite diffComp;
	private ToolItem diffImage;
	private RfeTabFolder diffTabFolder;
	private MetadataComponentsTree treeWidget;
	private RfeToolBar tbDiff;

	/**
	 * Viewers of the diff shown now, one per tab, so that the whitespace toggle can reach each of
	 * them; viewDiff replaces the list each time it builds tabs.
	 */
	private List<DiffViewerWidget> diffWidgets = new ArrayList<>();
	/**
	 * Listing options from the preferences; refreshComponents passes them to the fetch only when
	 * mode shows packaged components.
	 */
	private MetadataComponentsOptions options;
	/**
	 * Filter from the type tree; null lets every row through in filterAndSetInput.
	 */
	private MetadataComponentFilter filter;
	/**
	 * Rows before the tree filter is applied; its size is the total shown in the status line.
	 */
	private List<MetadataResource> componentsBeforeFilterList = new ArrayList<>();
	/**
	 * Filtered rows; the filter job writes them and the UI thread reads them.
	 */
	private List<MetadataResource> filterList;
	private boolean connColor;

	/**
	 * Convenience form that builds the controls at once and colours the container by connection.
	 */
	public MetadataComponentsWidget(Composite parent, SfdcConn connSource, SfdcConn connTarget,
			List<MetadataResource> selectedComponents, MetadataComponentsMode mode, Consumer<String> titleConsumer) {
		this(parent, connSource, connTarget, selectedComponents, mode, titleConsumer, true, true);
	}

	/**
	 * With initControls false nothing is built here; init() builds the controls later, once,
	 * because treeWidget is still null.
	 */
	public MetadataComponentsWidget(Composite parent, SfdcConn connSource, SfdcConn connTarget,
			List<MetadataResource> selectedComponents, MetadataComponentsMode mode, Consumer<String> titleConsumer,
			boolean initControls, boolean connColor) {
		super(parent);
		this.options = Preferences.getMetadataComponentsOptions();
		this.connSource = connSource;
		this.connTarget = connTarget;
		this.titleConsumer = titleConsumer;
		this.showAsTree = false;
		this.connColor = connColor;
		// The selection must be stored before any control is built, because both grids' checkbox
		// providers read it.
		this.selectedComponents = Utils.initList(selectedComponents);
		this.mode = mode;

		if (initControls) {
			createControls(this);
		}
	}

	/**
	 * Builds the whole UI. The tree and the right-hand side must exist before
	 * handleConnectionChange and updateStatus run, because those calls reach treeWidget, tb and
	 * gridMain. The container is coloured only when connColor is on, mode is view and the source
	 * is a full Connection.
	 */
	private void createControls(final Composite parent) {
		this.container = connColor && mode.isView() && connSource instanceof Connection
				? new ConnectionColorComposite(parent, (Connection) connSource)
				: new RfeMarginComposite(parent);
		final RfeSash sashLeftAndRight = new RfeSash(container, SWT.HORIZONTAL);
		treeWidget = new MetadataComponentsTree(sashLeftAndRight, connSource, connTarget, mode,
				va -> handleTypesSelection(va), filter -> handleFilter(filter));
		createRightWidget(sashLeftAndRight);
		// Tree and grids share the width in a 1:5 ratio.
		sashLeftAndRight.setSizes(1, 5);

		handleConnectionChange();
		updateStatus();

		// Shows the passed selection at once, while initSelection reloads and diffs it on a
		// background job.
		if (mode.isSelectionEnabled()) {
			initSelection();
			setGridSelectedInput();
		}
	}

	/**
	 * Passes the current selection list to the selection grid; this is a no-op when that grid was
	 * not created.
	 */
	private void setGridSelectedInput() {
		if (gridSelected != null) {
			gridSelected.setInput(selectedComponents);
		}
	}

	/**
	 * In diff mode the grids sit above the diff viewer at 3:2, otherwise the grids fill the whole
	 * right side.
	 */
	private void createRightWidget(Composite parent) {
		compRight = new RfeMarginComposite(parent);
		if (isDiffEnabled()) {
			RfeSash sashTopBottom = new RfeSash(compRight, MetadataComponentsWidget.class.getCanonicalName());
			createGrids(sashTopBottom);
			createDiffViewer(sashTopBottom);
			sashTopBottom.setSizes(3, 2);
		} else {
			createGrids(compRight);
		}
	}

	/**
	 * With selection enabled the main grid and the selection grid sit side by side at 4:1.
	 */
	private void createGrids(Composite parent) {
		if (mode.isSelectionEnabled()) {
			RfeSash sashGrids = new RfeSash(parent, SWT.HORIZONTAL);
			createMainGrid(sashGrids);
			createSelectionWidget(sashGrids);
			sashGrids.setSizes(4, 1);
		} else {
			createMainGrid(parent);
		}
	}

	/**
	 * Builds the selection grid and its toolbar. Unchecking a row here goes through unselectItems,
	 * which removes it from selectedComponents and resets this grid's input, so the row
	 * disappears.
	 */
	private void createSelectionWidget(Composite parent) {
		Composite comp = new RfeFillingComposite(parent);
		RfeToolBar tbSelected = new RfeToolBar(comp);
		tbSelected.addSearchRows(val -> gridSelected.setSearchRows(val));
		tbSelected.addMenu("Unselect", "", () -> unselectItems(gridSelected.getSelections()), selectMgr -> {
			selectMgr.add("Unselect Highlighted", () -> unselectItems(gridSelected.getSelections()));
			selectMgr.add("Unselect All", () -> unselectItems(gridSelected.getFilteredRecords()));
		});
		tbSelected.addStatus();

		DatatableOptions<MetadataResource> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setRecordsPlural("Components");
		options.setTableId(this.getClass().getCanonicalName() + ".selection");
		options.setCheckboxTree(mode.isSelectionEnabled());
		options.setTree(false);
		options.setVirtual(true);
		options.setStatusConsumer(val -> tbSelected.setStatus(val));
		options.setChildrenPreKnown(true);
		// Checkbox state comes from membership in the shared selection list, so both grids show
		// the same checks.
		options.setCheckedStateProvider(v -> selectedComponents.contains(v));
		options.setOpenHandler(sels -> viewDiff(gridSelected.getSelection(), false));

		options.setMenuHandler(mgr -> {
			mgr.add("Unselect Highlighted", () -> unselectItems(gridSelected.getSelections()));
			mgr.add("Unselect All", () -> unselectItems(gridSelected.getFilteredRecords()));
			mgr.separator();
			if (mode.isDiffEnabled() && gridSelected.getSelections().size() == 1) {
				mgr.add("View Diff", () -> viewDiff(gridSelected.getSelection(), false));
				mgr.add("Refresh and View Diff", () -> viewDiff(gridSelected.getSelection(), true));
			}
			if (mode.isDiffEnabled()) {
				mgr.add("Deep Compare Selected", () -> deepCompare(gridSelected.getSelections(), false));
				mgr.add("Deep Compare All", () -> deepCompare(gridSelected.getFilteredRecords(), false));
				mgr.add("Refresh and Deep Compare Selected", () -> deepCompare(gridSelected.getSelections(), true));
				mgr.add("Refresh and Deep Compare All", () -> deepCompare(gridSelected.getFilteredRecords(), true));
			}
		});
		options.setCheckedStateListener((v, checked) -> {
			if (checked) {
				selectItems(Dtils.listOf(v));
			} else {
				unselectItems(Dtils.listOf(v));
			}
			return true;
		});

		// Diff mode adds a blank narrow column and an icon-only Diff column that is exported and
		// sorted by status and searched by the status enum name.
		if (isDiffEnabled()) {
			options.addColumn("", DatatableColType.text, 30, v -> "");
			DatatableCol<MetadataResource> diffCol = options.addColumn("Diff", DatatableColType.text, 50, v -> "",
					v -> ImageProvider.getImage(v.getDiffStatus()));
			diffCol.setExportValueProvider(v -> v.getDiffStatus());
			diffCol.setSortValueProvider(v -> v.getDiffStatus());
			diffCol.setSearchValueProvider(v -> v.getDiffStatus().name());
		}

		options.addColumn("Full Name", DatatableColType.text, 200, v -> v.getFullName());
		options.addColumn("Type", DatatableColType.text, 100, v -> v.getType().getInfo().getLabel());

		gridSelected = new Datatable<>(comp, options);
	}

	/**
	 * Applies a new tree filter to the rows already loaded without fetching again; the grid's own
	 * column filter and its status text are cleared first so the two filters don't stack.
	 */
	private void handleFilter(MetadataComponentFilter filter) {
		this.filter = filter;
		gridMain.setFilter(null);
		tb.setFilterStatus(null);
		filterAndSetInput();
	}

	/**
	 * A new type choice clears the grid filter and refetches without forcing a server refresh.
	 */
	private void handleTypesSelection(List<MetadataComponentsTreeItem> selectedTypes) {
		this.selectedTypes = selectedTypes;
		gridMain.setFilter(null);
		tb.setFilterStatus(null);
		refreshComponents(false);
	}

	/**
	 * Builds the diff area: a toolbar with a status icon (its action does nothing), the whitespace
	 * toggle and a status label, plus a bottom tab folder that viewDiff fills with one tab per
	 * content item.
	 */
	private void createDiffViewer(Composite parent) {
		this.diffComp = new RfeMarginComposite(parent);
		Composite statusComp = new RfeFillingComposite(diffComp, SWT.NONE, 3);
		statusComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		tbDiff = new RfeToolBar(statusComp);
		diffImage = tbDiff.button(
				"icons2/db_no_suspend_breakpoint.png;icons2/db_no_suspend_breakpoint_dark.png",
				"Shows the diff status of shown component", () -> {});
		tbDiff.buttonToggle("ignorews_edit.png", null, "Ignore Whitespace", ignoreWhitespace, null,
				sel -> setIgnoreWhitespace(sel));
		tbDiff.addStatus("Diff Viewer", 500);
		diffTabFolder = new RfeTabFolder(diffComp, SWT.BOTTOM);
	}

	/**
	 * Stores the toggle and pushes it to every open diff viewer, so it applies without rebuilding
	 * tabs.
	 */
	private void setIgnoreWhitespace(Boolean sel) {
		ignoreWhitespace = sel;
		for (DiffViewerWidget widget : this.diffWidgets) {
			widget.setIgnoreWhitespace(ignoreWhitespace);
		}
	}

	/**
	 * Reloads the passed selection in the background. It returns early when there is no connection
	 * at all.
	 */
	private void initSelection() {
		if (connSource == null && connTarget == null) {
			return;
		}

		refresher.runInExecutingWidget(compRight, "Initializing current selection...", monitor -> {
			// In delete mode the components are read from the target, otherwise from the source.
			SfdcConn conn = getConnection();
			boolean calculateDiff = isDiffEnabled();
			// Each entry is looked up again by type and full name; when the lookup gives null the
			// original object is kept. The quick diff is worked out only in diff mode, because it
			// reads from connTarget.
			selectedComponents = Dtils.listOf(selectedComponents).stream().map(res -> {
				MetadataResource updatedComp = Dtils
						.firstNotNull(conn.getMetadataComponent(res.getType(), res.getFullName()), res);
				if (calculateDiff) {
					calculateDiff(updatedComp);
				}
				return updatedComp;
			}).collect(Collectors.toList());
			renderComponents();
		});
	}

	/**
	 * Builds the main grid and its toolbar. The status consumer ignores the grid's own message and
	 * rebuilds the text with updateStatus, so filtered and total counts stay consistent.
	 */
	private void createMainGrid(Composite parent) {
		Composite comp = new RfeMarginComposite(parent);
		createToolbar(comp);
		DatatableOptions<MetadataResource> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setTableId(this.getClass().getCanonicalName());
		options.setStatusConsumer(msg -> updateStatus());
		options.setRecordsPlural("Components");
		options.setCheckboxTree(mode.isSelectionEnabled());
		options.setMenuHandler(this::addMenuItems);
		// Opening a row shows its diff, or opens its file in view mode.
		options.setOpenHandler(sels -> viewDiff(gridMain.getSelection(), false));
		options.setTree(false);
		options.setVirtual(true);
		options.setChildrenPreKnown(true);
		options.setCheckedStateProvider(v -> selectedComponents.contains(v));
		options.setCopyOtherMenuManager(mgr -> addCopyOtherMenuItems(mgr));

		options.setCheckedStateListener((v, checked) -> {
			if (checked) {
				selectItems(Dtils.listOf(v));
			} else {
				unselectItems(Dtils.listOf(v));
			}
			return true;
		});

		// Diff columns match the selection grid, and the main grid also gets tooltips that explain
		// each status.
		if (isDiffEnabled()) {
			options.addColumn("", DatatableColType.text, 30, v -> "");

			DatatableCol<MetadataResource> diffCol = options.addColumn("Diff", DatatableColType.text, 50, v -> "",
					v -> ImageProvider.getImage(v.getDiffStatus()));
			diffCol.setTooltipProvider(v -> getDiffToolTip(v.getDiffStatus()));
			diffCol.setExportValueProvider(v -> v.getDiffStatus().getUILabel());
			diffCol.setSortValueProvider(v -> v.getDiffStatus());
			diffCol.setSearchValueProvider(v -> v.getDiffStatus().name());
		}

		// Only view mode shows a type icon next to the name.
		if (mode.isView()) {
			options.addColumn("Name", DatatableColType.text, 300, v -> getName(v), v -> ImageProvider.getImage(v));
		} else {
			options.addColumn("Name", DatatableColType.text, 300, v -> getName(v));
		}

		options.addColumn("Type", DatatableColType.text, 150, v -> v.getType().getInfo().getLabel());
		options.addColumn("Parent", DatatableColType.text, 200, v -> v.getParent());
		options.addColumn("Namespace", DatatableColType.text, 100, v -> v.getNamespace());

		// For rows marked deleted the resource comes from the target, so the source columns are
		// left blank and the target columns read from getOtherResource.
		if (isDiffEnabled()) {
			options.addColumn("Source Modified At", DatatableColType.datetime, 175, v -> v.getDiffStatus().isDeleted() ? null : v.getLastModifiedDate());
			options.addColumn("Source Modified By", DatatableColType.text, 150, v -> v.getDiffStatus().isDeleted() ? null : v.getLastModifiedByName());
			options.addColumn("Target Modified At", DatatableColType.datetime, 175, v -> v.getOtherResource() == null ? null : v.getOtherResource().getLastModifiedDate());
			options.addColumn("Target Modified By", DatatableColType.text, 150, v -> v.getOtherResource() == null ? null : v.getOtherResource().getLastModifiedByName());
			options.addColumn("Source Created At", DatatableColType.datetime, 175, v -> v.getDiffStatus().isDeleted() ? null : v.getCreatedDate());
			options.addColumn("Source Created By", DatatableColType.text, 150, v -> v.getDiffStatus().isDeleted() ? null : v.getCreatedByName());
			options.addColumn("Target Created At", DatatableColType.datetime, 175, v -> v.getOtherResource() == null ? null : v.getOtherResource().getCreatedDate());
			options.addColumn("Target Created By", DatatableColType.text, 150, v -> v.getOtherResource() == null ? null : v.getOtherResource().getCreatedByName());
		} else {
			options.addColumn("Modified At", DatatableColType.datetime, 175, v -> v.getLastModifiedDate());
			options.addColumn("Modified By", DatatableColType.text, 150, v -> v.getLastModifiedByName());
			options.addColumn("Created At", DatatableColType.datetime, 175, v -> v.getCreatedDate());
			options.addColumn("Created By", DatatableColType.text, 150, v -> v.getCreatedByName());
		}

		options.addColumn("Full Name", DatatableColType.text, 200, v -> v.getFullName());
		options.addColumn("Id", DatatableColType.text, 100, v -> v.getId());
		gridMain = new Datatable<>(comp, options);
	}

	/**
	 * Maps a diff status to a tooltip; null and any status not listed give an empty string.
	 */
	private String getDiffToolTip(DiffStatus diffStatus) {
		if (diffStatus == null) {
			return "";
		}
		switch (diffStatus) {
		case calcuating:
			return "Calculating...";
		case added:
			return "Added (available in Source but not in Target)";
		case modified:
			return "Modified (available in both Source/Target and content is different)";
		case deleted:
			return "Deleted (available in Target but not in Source)";
		case same:
			return "Same (available in both Source/Target and content is same)";
		case not_calculated:
			return "Diff Not Calculated (available in Source/Target but diff status is not calculated yet)";
		default:
			return "";
		}
	}

	/**
	 * The copy entries are offered only when rows are highlighted.
	 */
	private void addCopyOtherMenuItems(RfeMenuManager mgr) {
		if (gridMain.getSelections().isEmpty()) {
			return;
		}
		mgr.add("Copy File Names", () -> copyFileNames());
		mgr.add("Copy Names", () -> copyNames());
		mgr.add("Copy as Package.xml", () -> copyAsPackageXml());
	}

	/**
	 * Copies the distinct non-null names of the highlighted rows, sorted and one per line.
	 */
	private void copyNames() {
		Utils.copyToClipboard(gridMain.getSelections().stream().map(res -> res.getName()).filter(name -> name != null).distinct().sorted().collect(Collectors.joining("\n")));
	}

	/**
	 * Copies the distinct file names of the highlighted rows, sorted and one per line.
	 */
	private void copyFileNames() {
		Utils.copyToClipboard(gridMain.getSelections().stream().map(res -> res.getFileName()).distinct().sorted().collect(Collectors.joining("\n")));
	}

	/**
	 * Groups the full names of the highlighted rows by type and renders them as package.xml text.
	 */
	private void copyAsPackageXml() {
		MultiMap<MetadataType, String> compsMap = new MultiMap<>();
		gridMain.getSelections().forEach(res -> compsMap.put(res.getType(), res.getFullName()));
		Utils.copyToClipboard(MetadataUtils.createPackageXmlString(compsMap.getMap()));
	}

	/**
	 * Falls back to the full name when there is no name; in tree mode a child row that has a
	 * parent gets four spaces of indent, e.g. a child named "Foo" shows as "    Foo".
	 */
	private String getName(MetadataResource v) {
		String name = v.getName() == null ? v.getFullName() : v.getName();
		if (showAsTree && v.getParent() != null && v.getType().isChild()) {
			return "    " + name;
		}

		return name;
	}

	/**
	 * In view mode it opens the component's file, through ActionsManager for a full Connection and
	 * otherwise as a local file. In diff mode it fetches both sides and rebuilds the diff tabs. A
	 * null row does nothing.
	 */
	private void viewDiff(MetadataResource res, boolean force) {
		if (res == null) {
			return;
		}

		if (mode.isView()) {
			if (connSource instanceof Connection) {
				ActionsManager.instance.openMetadataFiles((Connection) connSource, Dtils.listOf(res.getFileName()));
			} else {
				Utils.openFileInternally(connSource.getMetadataFile(res.getFileName()));
			}
			return;
		}

		if (!isDiffEnabled()) {
			return;
		}

		// Marks the row as calculating and repaints it before the job starts, so the icon changes
		// at once.
		res.setDiffStatus(DiffStatus.calcuating);
		updateComponent(res);

		String status = "Fetching Content of " + res.getType() + ": " + res.getFullName() + "...";
		// getDiffContent runs in the job and sets the final status on res; the tabs are then built
		// on the UI thread.
		refresher.runInExecutingWidget(compRight, status, monitor -> {
			try {
				List<DiffContent> contents = getDiffContent(res, force, true, monitor);
				Utils.syncExec(() -> {
					try {
						// A new list is started so the whitespace toggle reaches only the viewers
						// of this diff.
						diffWidgets = new ArrayList<>();
						// The widget may have been closed while content was loading.
						if (diffImage.isDisposed()) {
							return;
						}

						diffImage.setImage(ImageProvider.getImage(res.getDiffStatus()));
						diffImage.setToolTipText(getDiffToolTip(res.getDiffStatus()));
						tbDiff.setStatus(res.getDiffStatus().getUILabel() + " - " + res.getType().getInfo().getLabel()
								+ ": " + res.getFullName());

						if (diffTabFolder != null) {
							// Old tabs are disposed one by one, and a failure on one tab does not
							// stop the rest.
							for (CTabItem item : diffTabFolder.getItems()) {
								try {
									item.dispose();
								} catch (Exception e) {
									// do nothing
								}
							}
						}

						// Each content item becomes a tab with its own status icon; only the first
						// tab's viewer is initialised, because it is the one selected.
						if (!contents.isEmpty()) {
							for (DiffContent diff : contents) {
								DiffViewerWidget widget = new DiffViewerWidget(diffTabFolder,
										"Source [" + connSource.getName() + "]", "Target [" + connTarget.getName() + "]");
								widget.setInput(getDiffWidgetContent(diff.getSource()),
										getDiffWidgetContent(diff.getTarget()), diff.getLang());
								widget.setIgnoreWhitespace(ignoreWhitespace);

								CTabItem tab = diffTabFolder.addTab(diff.getName(), null, widget);
								tab.setImage(ImageProvider.getImage(diff.getDiffStatus()));
								tab.setToolTipText(getDiffToolTip(diff.getDiffStatus()));
								diffWidgets.add(widget);
							}
							diffTabFolder.setSelection(0);
							((DiffViewerWidget) diffTabFolder.getItem(0).getControl()).init(); // initialize first widget
						}
						diffComp.layout();
						updateComponent(res);
					} catch (Exception e) {
						Utils.handleException(e);
						updateComponent(res);
					}
				});
			} catch (Exception e) {
				Utils.handleException(e);
				updateComponent(res);
			}
		});
	}

	/**
	 * Turns content into viewer text: null becomes empty, strings pass through, and byte arrays
	 * become a summary, e.g. three bytes give "Binary content [size=3 bytes, md5=...]".
	 */
	private String getDiffWidgetContent(Object content) {
		if (content == null) {
			return "";
		}

		if (content instanceof String) {
			return (String) content;
		}

		if (content instanceof byte[]) {
			return "Binary content [size=" + ((byte[]) content).length + " bytes, md5=" + Dtils.getMd5Hash((byte[]) content) + "]";
		}

		return content.toString();
	}

	/**
	 * Loads both sides' content, in parallel or one after the other, and the code reads index 0 as
	 * source and 1 as target. It sets res's status: both missing gives same with no tabs, only
	 * target gives deleted, only source gives added, and otherwise items are merged by name.
	 */
	private List<DiffContent> getDiffContent(MetadataResource res, boolean force, boolean parallel,
			IProgressMonitor monitor) {
		List<MetadataComponentContent> results = null;
		if (parallel) {
			results = ParallelExecutor.call("Getting Diff Content...", () -> connSource.getMetadataContent(res, force),
					() -> connTarget.getMetadataContent(res, force));
		} else {
			results = Dtils.listOf(connSource.getMetadataContent(res, force), connTarget.getMetadataContent(res, force));
		}

		MetadataComponentContent source = results.get(0);
		MetadataComponentContent target = results.get(1);

		List<DiffContent> contents = new ArrayList<>();
		if (source == null && target == null) {
			res.setDiffStatus(DiffStatus.same);
			return contents;
		} else if (source == null) {
			res.setDiffStatus(DiffStatus.deleted);
			for (Pair<String, Object> item : target.getItems()) {
				contents.add(new DiffContent(item.getLeft(), null, item.getRight()));
			}
			return contents;
		} else if (target == null) {
			res.setDiffStatus(DiffStatus.added);
			for (Pair<String, Object> item : source.getItems()) {
				contents.add(new DiffContent(item.getLeft(), item.getRight(), null));
			}
			return contents;
		}

		// Source items come first in source order and target-only items are appended, e.g. source
		// {A, B} and target {B, C} give A (source only), B (both) and C (target only).
		Map<String, DiffContent> contentMap = new StringMap<>();

		for (Pair<String, Object> item : source.getItems()) {
			DiffContent diffContent = new DiffContent(item.getLeft(), item.getRight(), null);
			contentMap.put(diffContent.getName(), diffContent);
			contents.add(diffContent);
		}

		for (Pair<String, Object> item : target.getItems()) {
			DiffContent diffContent = contentMap.get(item.getLeft());
			if (diffContent == null) {
				diffContent = new DiffContent(item.getLeft(), null, item.getRight());
				contentMap.put(diffContent.getName(), diffContent);
				contents.add(diffContent);
			} else {
				diffContent.setTarget(item.getRight());
			}
		}

		// res is modified as soon as any one item's own status is not same; in the A, B, C
		// example, A alone makes it modified.
		res.setDiffStatus(DiffStatus.same);
		for (DiffContent content : contents) {
			if (content.getDiffStatus() != DiffStatus.same) {
				res.setDiffStatus(DiffStatus.modified);
				break;
			}
		}

		return contents;
	}

	/**
	 * Apex classes and triggers get Apex highlighting, certificates plain text, and every other
	 * type XML.
	 */
	private CodeLanguage getMimeType(MetadataResource res) {
		if (res.getType() == MetadataType.ApexClass || res.getType() == MetadataType.ApexTrigger) {
			return CodeLanguage.apex;
		} else if (res.getType() == MetadataType.Certificate) {
			return CodeLanguage.text;
		} else {
			return CodeLanguage.xml;
		}
	}

	/**
	 * Flips the membership of each non-null resource in the selection, then refreshes the main
	 * grid and the status.
	 */
	private void toggleItems(List<MetadataResource> sels) {
		for (MetadataResource res : sels) {
			if (res == null) {
				continue;
			}

			if (selectedComponents.contains(res)) {
				selectedComponents.remove(res);
			} else {
				selectedComponents.add(res);
			}
		}
		refreshGrid();
	}

	/**
	 * Builds the main grid's context menu; nothing is added when no row is highlighted. View Diff
	 * needs exactly one highlighted row, while deep compare works on the highlighted or all
	 * filtered rows.
	 */
	private void addMenuItems(RfeMenuManager mgr) {
		if (!gridMain.isSelected()) {
			return;
		}
		boolean single = gridMain.getSelections().size() == 1;

		if (mode.isSelectionEnabled()) {
			mgr.add("Select Highlighted", () -> selectItems(gridMain.getSelections()));
			mgr.add("Select All", () -> selectItems(gridMain.getFilteredRecords()));
			mgr.add("Unselect Highlighted", () -> unselectItems(gridMain.getSelections()));
			mgr.add("Unselect All", () -> unselectItems(gridMain.getFilteredRecords()));
		}
		mgr.separator();
		if (mode.isDiffEnabled() && single) {
			mgr.add("View Diff", () -> viewDiff(gridMain.getSelection(), false));
			mgr.add("Refresh and View Diff", () -> viewDiff(gridMain.getSelection(), true));
		}
		if (mode.isDiffEnabled()) {
			mgr.add("Deep Compare Selected", () -> deepCompare(gridMain.getSelections(), false));
			mgr.add("Deep Compare All", () -> deepCompare(gridMain.getFilteredRecords(), false));
			mgr.add("Refresh and Deep Compare Selected", () -> deepCompare(gridMain.getSelections(), true));
			mgr.add("Refresh and Deep Compare All", () -> deepCompare(gridMain.getFilteredRecords(), true));
		}
		mgr.separator();
		if (isDiffEnabled()) {
			mgr.addMenu("Open Other", null, openOther -> {
				if (isDiffEnabled()) {
					MetadataResource res = gridMain.getSelection();
					// A deleted component has no source file and an added one has no target file,
					// so those entries are left out.
					if (single && connSource != null && res.getDiffStatus() != DiffStatus.deleted) {
						openOther.add("Open Source File Externally", () -> openSourceExternally());
					}
					if (single && connTarget != null && res.getDiffStatus() != DiffStatus.added) {
						openOther.add("Open Target File Externally", () -> openTargetExternally());
					}
				}
			});
		}
		// Opens each highlighted row's Id in the org UI of whichever side is a full Connection.
		mgr.addMenu("Open Salesforce UI", null, openMgr -> {
			if (connSource != null && connSource instanceof Connection) {
				openMgr.add("In Source", () -> gridMain.getSelections()
						.forEach(res -> ((Connection) connSource).openSalesforcePath(res.getId())));
			}
			if (connTarget != null && connTarget instanceof Connection) {
				openMgr.add("In Target", () -> gridMain.getSelections()
						.forEach(res -> ((Connection) connTarget).openSalesforcePath(res.getId())));
			}
		});

	}

	/**
	 * Opens the source org's file of the highlighted row in an external editor.
	 */
	private void openSourceExternally() {
		Utils.openFileExternally(connSource.getMetadataFile(gridMain.getSelection().getFileName()));
	}

	/**
	 * Opens the target org's file of the highlighted row in an external editor.
	 */
	private void openTargetExternally() {
		Utils.openFileExternally(connTarget.getMetadataFile(gridMain.getSelection().getFileName()));
	}

	/**
	 * Compares content for many components: first both workspaces are refreshed or filled in bulk,
	 * then each component is compared on a pool of at most 10 threads, e.g. 25 components use 10
	 * threads and 3 use 3. An empty list does nothing.
	 */
	private void deepCompare(List<MetadataResource> comps, boolean force) {
		if (comps.isEmpty()) {
			return;
		}

		refresher.runInExecutingWidget(compRight, "Deep Comparing...", monitor -> {
			monitor.beginTask("", comps.size());
			readMetadataContent(comps, force, monitor);

			ParallelExecutor executor = new ParallelExecutor("Deep Compare", Math.min(comps.size(), 10));
			for (MetadataResource comp : comps) {
				executor.submit(() -> {
					if (monitor.isCanceled()) {
						return;
					}
					comp.setDiffStatus(DiffStatus.calcuating);
					try {
						Utils.syncExec(() -> updateComponent(comp));
						// No force here, because readMetadataContent has just fetched or refreshed
						// the content.
						getDiffContent(comp, false, false, monitor);
						monitor.worked(1);
					} catch (Throwable e) {
						comp.setDiffStatus(DiffStatus.not_calculated);
						throw e;
					} finally {
						Utils.syncExec(() -> updateComponent(comp));
					}
				});
			}
			// Blocks the job until all comparisons end, so the progress display lasts for the
			// whole run.
			executor.await();
		});
	}

	/**
	 * Brings the local metadata of both sides up to date on two parallel tasks: force reloads
	 * everything, otherwise only missing files are fetched. Sides that are not a full Connection
	 * are skipped. Errors from both tasks are merged under a lock on the shared result and shown
	 * once in a single dialog after both finish.
	 */
	private void readMetadataContent(List<MetadataResource> comps, boolean force, IProgressMonitor monitor) {
		ParallelExecutor executor = new ParallelExecutor("Reading Metadata Content", 2);
		ReadMetadataFilesResult result = new ReadMetadataFilesResult();

		executor.submit(() -> {
			ReadMetadataFilesResult sourceResult = null;
			if (connSource instanceof Connection) {
				if (force) {
					sourceResult = ((Connection) connSource).getMetadataWorkspaceHandler().refreshMetadata(comps, monitor);
				} else {
					sourceResult = ((Connection) connSource).getMetadataWorkspaceHandler().fetchMissingMetadata(comps,
							monitor);
				}
				if (!sourceResult.getErrors().isEmpty()) {
					synchronized (result) {
						result.getErrors().addAll(sourceResult.getErrors());
					}
				}
			}
		});
		executor.submit(() -> {
			ReadMetadataFilesResult targetResult = null;
			if (connTarget instanceof Connection) {
				if (force) {
					targetResult = ((Connection) connTarget).getMetadataWorkspaceHandler().refreshMetadata(comps, monitor);
				} else {
					targetResult = ((Connection) connTarget).getMetadataWorkspaceHandler().fetchMissingMetadata(comps,
							monitor);
				}
				if (!targetResult.getErrors().isEmpty()) {
					synchronized (result) {
						result.getErrors().addAll(targetResult.getErrors());
					}
				}
			}
		});
		executor.await();
		if (!result.getErrors().isEmpty()) {
			Utils.showError("Errors Refreshing Content", "There were some errors while refreshing Metadata.\n\n"
					+ result.getErrors().stream().map(e -> e.getMessage()).collect(Collectors.joining("\n")));
		}
	}

	/**
	 * Repaints the component's row in both grids on the UI thread; exceptions are swallowed so the
	 * background callers go on.
	 */
	private void updateComponent(MetadataResource comp) {
		try {
			Utils.syncExec(() -> {
				gridMain.update(comp);
				if (gridSelected != null) {
					gridSelected.update(comp);
				}
			});
		} catch (Exception e) {
			// ignore exception
		}
	}

	/**
	 * Imports a selection from package.xml text on the clipboard.
	 */
	private void selectFromPackageXmlFromClipboard() {
		selectFromPackageXml(Utils.getClipboardText());
	}

	/**
	 * A cancelled dialog, a blank path or an invalid file ends the import without a message.
	 */
	private void selectFromPackageXmlFromFile() {
		String file = Utils.openFileDialog("package.xml", null, null, PathMode.open);
		if (Dtils.isBlank(file) || !Dtils.isValidFile(file)) {
			return;
		}

		selectFromPackageXml(Dtils.readFile(file));
	}

	/**
	 * Parses package.xml text in the background and selects each listed member. Blank text is
	 * reported on the toolbar, and a parse failure comes back as null and is reported too.
	 */
	private void selectFromPackageXml(String text) {
		if (Dtils.isBlank(text)) {
			tb.setStatusError("There is no text in clipboard");
			return;
		}

		refresher.runInExecutingWidget(compRight, "Selecting Components from Clipboard...", monitor -> {
			com.sforce.soap.metadata.Package pkg = Dtils.tryOf(
					() -> MetadataUtils.readMetadata(text,
							com.sforce.soap.metadata.Package.class),
					null);
			if (pkg == null) {
				Utils.syncExec(() -> tb.setStatusError(
						"Could not parse the clipboard content. Please ensure that content is in valid Package.xml format"));
				return;
			}

			SfdcConn conn = getConnection();
			List<String> comp = new ArrayList<>();

			if (conn != null) {
				for (PackageTypeMembers mem : pkg.getTypes()) {
					// Type names that MetadataType does not know are skipped without a message.
					if (MetadataType.isValid(mem.getName())) {
						MetadataType type = MetadataType.valueOf(mem.getName());
						for (String fullName : mem.getMembers()) {
							// A member not found in the org is still selected, as a bare resource
							// holding only its type and full name.
							MetadataResource res = conn.getMetadataComponent(type, fullName);
							if (res == null) {
								res = new MetadataResource(type, fullName);
							}
							final MetadataResource fres = res;
							// Each member is selected on the UI thread as it is found, because
							// selectItems touches both grids.
							Utils.syncExec(() -> selectItems(Dtils.listOf(fres)));
							comp.add(type.name() + ": " + fullName);
						}
					}
				}
			} else {
				// connection is not available, so can not fetch the actual component
				for (PackageTypeMembers mem : pkg.getTypes()) {
					if (MetadataType.isValid(mem.getName())) {
						MetadataType type = MetadataType.valueOf(mem.getName());
						for (String fullName : mem.getMembers()) {
							Utils.syncExec(() -> selectItems(Dtils.listOf(new MetadataResource(type, fullName))));
							comp.add(type.name() + ": " + fullName);
						}
					}
				}
			}

			// The summary dialog lists "Type: fullName" lines and appears only when at least one
			// member was added.
			if (!comp.isEmpty()) {
				Utils.syncExec(() -> Utils.showInfo("Added Components",
						"Added following Components:\n" + Dtils.join(comp, "\n")));
			}
			Utils.syncExec(() -> updateStatus());
		});
	}

	/**
	 * Adds the resources to the selection without duplicates or nulls, then updates the status,
	 * resets the selection grid and checks the rows in the main grid.
	 */
	private void selectItems(List<MetadataResource> comps) {
		for (MetadataResource res : comps) {
			selectInternal(res);
		}
		updateStatus();
		setGridSelectedInput();
		gridMain.setCheckedState(comps, true);
	}

	private void selectInternal(MetadataResource res) {
		if (res == null) {
			return;
		}

		if (!selectedComponents.contains(res)) {
			selectedComponents.add(res);
		}
	}

	/**
	 * Removes the resources from the selection, updates the status and the selection grid, and
	 * unchecks the rows in the main grid.
	 */
	private void unselectItems(List<MetadataResource> sels) {
		gridMain.setCheckedState(sels, false);
		for (MetadataResource res : Dtils.listOf(sels)) {
			unselectInternal(res);
		}
		updateStatus();
		setGridSelectedInput();
		gridMain.setCheckedState(sels, false);
	}

	private void unselectInternal(MetadataResource res) {
		if (selectedComponents.contains(res)) {
			selectedComponents.remove(res);
		}
	}

	/**
	 * Repaints the main grid and recomputes the status text.
	 */
	private void refreshGrid() {
		gridMain.refresh();
		updateStatus();
	}

	/**
	 * Builds the main toolbar. Compare mode gets source and target combos with a swap button, and
	 * package.xml mode gets only a source combo, which leaves cboTargetConn null. Refresh forces a
	 * server refetch, and grid filters exist only in diff mode.
	 */
	private void createToolbar(Composite parent) {
		tb = new RfeToolBar(parent);
		if (mode.isCompare()) {
			cboSourceConn = new ComboSfdcConnections(tb, connSource);
			cboSourceConn.setConnectionChangeListener(conn -> {
				handleConnectionChange();
			});
			tb.addLabel("Source:", 40);
			tb.addControl(cboSourceConn, 200);

			tb.button("link-editor.gif", null, "Switch connections", this::switchConnections);

			cboTargetConn = new ComboSfdcConnections(tb, connTarget);
			cboTargetConn.setConnectionChangeListener(conn -> {
				handleConnectionChange();
			});
			tb.addLabel("Target:", 40);
			tb.addControl(cboTargetConn, 200);
		}

		if (mode.isPackageXml()) {
			cboSourceConn = new ComboSfdcConnections(tb, connSource);
			cboSourceConn.setConnectionChangeListener(conn -> {
				handleConnectionChange();
			});
			tb.addControl(cboSourceConn, 200);
		}

		tb.separator();

		tb.buttonRefresh(() -> refreshComponents(true));
		tb.addSearchRows(val -> gridMain.setSearchRows(val));

		if (isDiffEnabled()) {
			tb.addGridFilters(DatatableFilterService.instance.getStandardComponentsFilters(), () -> gridMain.getFilter(),
					filter -> gridMain.setFilter(filter));
		}

		tb.separator();

		if (mode.isSelectionEnabled()) {
			tb.separator();
			// Clicking Select itself selects the highlighted rows; the dropdown adds select all
			// and the package.xml imports.
			tb.addMenu("Select", "icons2/checkmark.png;icons2/checkmark_dark.png", () -> selectItems(gridMain.getSelections()),
					selectMgr -> {
						selectMgr.add("Select Highlighted", () -> selectItems(gridMain.getSelections()));
						selectMgr.add("Select All", () -> selectItems(gridMain.getFilteredRecords()));
						selectMgr.add("Select from Package.xml in Clipboard", this::selectFromPackageXmlFromClipboard);
						selectMgr.add("Select from Package.xml File", this::selectFromPackageXmlFromFile);
					});
			tb.addMenu("Unselect", "", () -> unselectItems(gridMain.getSelections()), selectMgr -> {
				selectMgr.add("Unselect Highlighted", () -> unselectItems(gridMain.getSelections()));
				selectMgr.add("Unselect All", () -> unselectItems(gridMain.getFilteredRecords()));
			});
		}

		tb.separator();

		if (mode.isView() && connSource instanceof Connection) {
			tb.separator();
		}

		tb.addStatus();
	}

	/**
	 * Saves edited listing options to the preferences and refetches; nothing changes when the
	 * dialog is cancelled.
	 */
	private void openSettings() {
		MetadataComponentsFiltersDialog dialog = new MetadataComponentsFiltersDialog(Utils.getMainShell(), options);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		options = dialog.getOptions();
		Preferences.setMetadataComponentsOptions(options);
		refreshComponents(false);
	}

	/**
	 * Opens the dialog of supported types for the source connection, which is cast to Connection.
	 */
	private void viewSupportedTypes() {
		new SupportedMetadataTypesDialog(Utils.getMainShell(), (Connection) connSource).open();
	}

	/**
	 * Swaps the two combos. Change notifications are turned off during the swap so that neither
	 * setConnection triggers a refresh with a half-swapped pair, and one explicit
	 * handleConnectionChange follows.
	 */
	private void switchConnections() {
		SfdcConn connSource = cboSourceConn.getConnection();
		SfdcConn connTarget = cboTargetConn.getConnection();

		cboTargetConn.setSelectionNotificationEnabled(false);
		cboSourceConn.setSelectionNotificationEnabled(false);

		cboSourceConn.setConnection(connTarget);
		cboTargetConn.setConnection(connSource);

		cboTargetConn.setSelectionNotificationEnabled(true);
		cboSourceConn.setSelectionNotificationEnabled(true);

		handleConnectionChange();
	}

	/**
	 * Copies the combos' connections into the fields, pushes them to the tree, updates the title
	 * in compare mode and refetches. Without combos, the connections passed to the constructor are
	 * kept and nothing is refetched here.
	 */
	private void handleConnectionChange() {
		if (cboSourceConn == null && cboTargetConn == null) {
			return;
		}

		connSource = cboSourceConn.getConnection();
		connTarget = cboTargetConn == null ? null : cboTargetConn.getConnection();
		treeWidget.setConnections(connSource, connTarget);
		if (titleConsumer != null && mode.isCompare()) {
			// Gives a title such as "Compare Metadata - Dev [source] <-> Prod [target]"; a missing
			// side leaves its part empty.
			titleConsumer.accept("Compare Metadata - " + (connSource == null ? "" : connSource.getName())
					+ " [source] <-> " + (connTarget == null ? "" : connTarget.getName() + " [target]"));
		}
		refreshComponents(false);
	}

	/**
	 * Turns the loaded components into grid input; it runs inside background jobs, so the grid is
	 * only touched on the UI thread.
	 */
	private void renderComponents() {
		boolean showSelected = false;

		List<MetadataResource> effectiveComponents = showSelected ? selectedComponents : components;
		if (effectiveComponents == null) {
			return;
		}
		// Both branches change parent and child links on the resource objects themselves before
		// the grid sees them.
		List<MetadataResource> finalList = showAsTree ? buildTree(effectiveComponents) : clearTree(effectiveComponents);

		Utils.syncExec(() -> {
			if (gridMain.isDisposed()) {
				return;
			}

			// The old highlight is cleared because the rows are about to be replaced.
			gridMain.setSelection((MetadataResource) null);
			filterAndSetInput(finalList);
			if (showAsTree) {
				gridMain.expandAll();
			}
		});
	}

	/**
	 * Drops stale parent and child links so a flat list shows no nesting.
	 */
	private List<MetadataResource> clearTree(List<MetadataResource> comps) {
		comps.forEach(comp -> {
			comp.clearChildren();
			comp.setParentResource(null);
		});

		return comps;
	}

	/**
	 * Nests child components under parents found in the same list, keyed by "type/fullName".
	 * Folder types look up the parent under their own type and other child types under their
	 * parent type. When no parent is found the child stays a root row.
	 */
	private List<MetadataResource> buildTree(List<MetadataResource> list) {
		StringMap<MetadataResource> compsMap = new StringMap<>();
		List<MetadataResource> rootList = new ArrayList<>();
		list.forEach(comp -> {
			comp.clearChildren();
			comp.setParentResource(null);
			compsMap.put(comp.getType() + "/" + comp.getFullName(), comp);
		});

		list.forEach(comp -> {
			if (comp.getParent() != null && comp.getType().isChild()) {
				MetadataResource parent = compsMap.get(
						(comp.getType().isFolderType() ? comp.getType() : comp.getType().getParent()) + "/" + comp.getParent());
				if (parent == null) {
					rootList.add(comp);
				} else {
					parent.addChild(comp);
					comp.setParentResource(parent);
				}
			} else {
				rootList.add(comp);
			}
		});

		return rootList;
	}

	/**
	 * Fetches the components for the chosen types, or shows an empty list when none is chosen.
	 * "Wildcards" shows the tree's wildcard resources directly, and "Selected" fetches the
	 * distinct types of the current selection. A folder item asks for that folder only, and any
	 * other item expands its label to its types. force makes the connection reload from the
	 * server.
	 */
	private void refreshComponents(boolean force) {
		if (selectedTypes.isEmpty()) {
			componentsBeforeFilterList.clear();
			filterAndSetInput();
			return;
		}

		String type = selectedTypes.get(0).getEffectiveType();
		boolean showSelected = type.equalsIgnoreCase("Selected");

		if (type.equalsIgnoreCase("Wildcards")) {
			gridMain.setInput(treeWidget.getTypesHandler().getWildcardResources());
			return;
		}

		List<MetadataListReq> typesToFetch = new ArrayList<>();
		if (!showSelected) {
			for (MetadataComponentsTreeItem selectedItem : selectedTypes) {
				if (selectedItem.getType() != null && selectedItem.isFolder()) {
					typesToFetch.add(new MetadataListReq(selectedItem.getType(), selectedItem.getFolder()));
				} else {
					List<MetadataType> list = treeWidget.getTypesHandler().getTypes(selectedItem.getLabel());
					if (list != null && !list.isEmpty()) {
						typesToFetch.addAll(Dtils.map(list, t -> new MetadataListReq(t)));
					}
				}
			}
		} else {
			typesToFetch.addAll(selectedComponents.stream().map(comp -> comp.getType()).distinct()
					.map(t -> new MetadataListReq(t)).collect(Collectors.toList()));
		}

		// With nothing to fetch, the "Selected" view still shows the selection as it is.
		if (typesToFetch.isEmpty()) {
			if (showSelected) {
				filterAndSetInput(selectedComponents);
			}
			return;
		}

		refresher.cancel();
		// The loaded rows are sorted newest first when selecting and by name otherwise, then
		// rendered. User options apply only when packaged components are shown, and both include
		// flags are set to true, so isFiltered then keeps rows only by the options' package list.
		refresher.runInExecutingWidget(compRight, "Loading Components...", monitor -> {
			MetadataComponentsOptions fetchOptions = mode.isShowPackagedComponents() ? options
					: new MetadataComponentsOptions();
			fetchOptions.setIncludePackaged(true); // always get packaged and org local components
			fetchOptions.setIncludeOrgLocal(true);
			MetadataListResult result = getMetadataList(typesToFetch, force, fetchOptions);
			if (monitor.isCanceled()) {
				return;
			}

			// newest first when selecting, otherwise sort by name
			components = mode.isSelectionEnabled()
					? result.getComponents().stream().sorted(TypeUtils.compareReverse(r -> r.getLastModifiedDate()))
							.collect(Collectors.toList())
					: result.getComponents().stream().sorted(TypeUtils.compare(r -> r.getName()))
							.collect(Collectors.toList());

			// Each selected entry is swapped for the equal object in the new list, e.g. a selected
			// X equal to the row at index 4 becomes that row, so checks and diff statuses refer to
			// what the grid shows; entries not loaded are kept.
			selectedComponents = selectedComponents.stream().map(selComp -> {
				int index = components.indexOf(selComp);
				return index < 0 ? selComp : components.get(index);
			}).collect(Collectors.toList());

			renderComponents();
		});
	}

	/**
	 * Stores a new unfiltered list and reapplies the current tree filter to it.
	 */
	private void filterAndSetInput(List<MetadataResource> componentsList) {
		componentsBeforeFilterList = componentsList;
		this.filterAndSetInput();
	}

	/**
	 * Filters off the UI thread and then sets the grid input. In diff mode a row passes when
	 * either its own resource or its other side matches.
	 */
	private void filterAndSetInput() {
		tb.setStatus("Filtering...");
		Utils.runAsJob(() -> {
			// The source connection is read once so the whole pass uses one org namespace.
			final SfdcConn conn = connSource;
			final String orgNamespace = conn == null ? null : conn.getOrgNamespace();
			filterList = componentsBeforeFilterList.stream().filter(comp -> {
				if (filter == null) {
					return true;
				} else if (mode.isDiffEnabled()) {
					if (filter.isMatches(orgNamespace, comp) || filter.isMatches(orgNamespace, comp.getOtherResource())) {
						return true;
					}
					return false;
				} else {
					return filter.isMatches(orgNamespace, comp);
				}
			}).collect(Collectors.toList());

			Utils.syncExec(() -> {
				updateStatus();
				gridMain.setInput(filterList);
			});
		});
	}

	/**
	 * In diff mode both orgs are listed in parallel and the source list gets quick diff statuses.
	 * With delete tracking, target-only rows are added as deleted, and delete mode then drops
	 * added rows, which exist only in the source. Otherwise only the working connection is listed.
	 */
	private MetadataListResult getMetadataList(List<MetadataListReq> typesToFetch, boolean force,
			MetadataComponentsOptions options) {
		if (isDiffEnabled()) {
			List<MetadataListResult> results = ParallelExecutor.call("Refreshing Components....",
					() -> getFilteredMetadataList(connSource, typesToFetch, force, options),
					() -> getFilteredMetadataList(connTarget, typesToFetch, force, options));
			calculateDiff(results.get(0).getComponents(), results.get(1).getComponents(), mode.isTrackDeletes());
			if (mode.isDelete()) {
				results.get(0).setComponents(results.get(0).getComponents().stream()
						.filter(comp -> !comp.getDiffStatus().isAdded()).collect(Collectors.toList()));
			}
			return results.get(0);
		} else {
			return getFilteredMetadataList(getConnection(), typesToFetch, force, options);
		}

	}

	/**
	 * Lists components from one connection and keeps those that isFiltered accepts under that
	 * org's own namespace.
	 */
	private MetadataListResult getFilteredMetadataList(SfdcConn conn, List<MetadataListReq> typesToFetch,
			boolean force, MetadataComponentsOptions options) {
		MetadataListResult result = conn.getMetadataList(typesToFetch, force);
		final String orgNamespace = conn.getOrgNamespace();
		result.setComponents(result.getComponents().stream()
				.filter(comp -> isFiltered(comp, orgNamespace, options)).collect(Collectors.toList()));
		return result;
	}

	private boolean isDiffEnabled() {
		return mode.isDiffEnabled();
	}

	/**
	 * Sets a quick status on every source resource. With trackDeletes, every target resource whose
	 * unique key is missing from the source is appended to the source list in place as deleted,
	 * with itself as its other side so the target columns show its data.
	 */
	private List<MetadataResource> calculateDiff(List<MetadataResource> source, List<MetadataResource> target,
			boolean trackDeletes) {

		for (MetadataResource res : source) {
			calculateDiff(res);
		}

		if (trackDeletes) {
			StringMap<MetadataResource> sourceMap = new StringMap<>();
			for (MetadataResource res : source) {
				sourceMap.put(res.getUniqueKey(), res);
			}

			for (MetadataResource res : target) {
				if (!sourceMap.containsKey(res.getUniqueKey())) {
					res.setDiffStatus(DiffStatus.deleted);
					res.setOtherResource(res);
					source.add(res);
				}
			}
		}
		return source;
	}

	/**
	 * Looks the resource up in the target org, stores the match as its other side, sets its status
	 * and repaints its row; it needs connTarget to be set.
	 */
	private void calculateDiff(MetadataResource res) {
		res.setOtherResource(connTarget.getMetadataComponent(res.getType(), res.getFullName()));
		res.setDiffStatus(calculateDiff(res, res.getOtherResource()));
		Utils.syncExec(() -> updateComponent(res));
	}

	/**
	 * Quick diff without reading content: a missing target gives added, a missing source gives
	 * deleted, equal modified dates give same, and different or unknown dates give not_calculated,
	 * which only viewDiff or deepCompare can settle.
	 */
	private DiffStatus calculateDiff(MetadataResource source, MetadataResource target) {
		if (target == null) {
			return DiffStatus.added;
		}

		if (source == null) {
			return DiffStatus.deleted;
		}

		if (source.getLastModifiedDate() != null && target.getLastModifiedDate() != null) {
			if (!source.getLastModifiedDate().equals(target.getLastModifiedDate())) {
				return DiffStatus.not_calculated;
			} else {
				return DiffStatus.same;
			}
		} else {
			return DiffStatus.not_calculated;
		}
	}

	/**
	 * Delete mode works on the target org, and every other mode on the source.
	 */
	private SfdcConn getConnection() {
		return mode.isDelete() ? connTarget : connSource;
	}

	/**
	 * Org-local components are kept when those are included. Packaged ones are kept when packaged
	 * components are included and the package list is empty or holds the namespace, ignoring case,
	 * e.g. list ["abc"] keeps namespace "ABC". Anything else is dropped.
	 */
	private boolean isFiltered(MetadataResource r, String orgNamespace, MetadataComponentsOptions options) {
		boolean orgLocal = MetadataUtils.isOrgLocal(orgNamespace, r.getNamespace());
		if (options.isIncludeOrgLocal() && orgLocal) {
			return true;
		} else if (options.isIncludePackaged() && !orgLocal) {
			if (options.getIncludePackages().isEmpty()) {
				return true;
			}

			return Dtils.containsIgnoreCase(options.getIncludePackages(), r.getNamespace());
		} else {
			return false;
		}
	}

	/**
	 * Builds the status line; e.g. 120 loaded rows with 30 left after grid search give "Showing 30
	 * of 120 Components", and equal counts give "Showing 120 Components".
	 */
	private void updateStatus() {
		if (selectedTypes.isEmpty()) {
			tb.setStatus("Select one or more types to see the list");
			return;
		}

		int allSize = componentsBeforeFilterList.size();
		int filteredSize = gridMain.getFilteredSize();

		String msg = allSize == filteredSize ? "Showing " + allSize + " Components"
				: "Showing " + filteredSize + " of " + allSize + " Components";
		tb.setStatus(msg);
	}

	/**
	 * Returns the live selection list, not a copy.
	 */
	public List<MetadataResource> getSelection() {
		return selectedComponents;
	}

	/**
	 * Copies the selection down to its identity fields (names, file, namespace, parent and type),
	 * without dates, diff status or linked resources.
	 */
	public List<MetadataResource> getSkinnyResources() {
		return getSelection().stream().map(v -> createSkinnyMetadataResource(v)).collect(Collectors.toList());
	}

	private MetadataResource createSkinnyMetadataResource(MetadataResource res) {
		MetadataResource newRes = new MetadataResource();
		newRes.setFullName(res.getFullName());
		newRes.setFileName(res.getFileName());
		newRes.setName(res.getName());
		newRes.setNamespace(res.getNamespace());
		newRes.setParent(res.getParent());
		newRes.setType(res.getType());
		return newRes;
	}

	/**
	 * Returns the same live list as getSelection.
	 */
	public List<MetadataResource> getSelectedComponents() {
		return selectedComponents;
	}

	/**
	 * Builds the deferred controls, once, when the constructor was told not to, and lays them out.
	 */
	@Override
	public void init() {
		if (treeWidget == null) {
			createControls(this);
			layout(true);
		}
	}
}
