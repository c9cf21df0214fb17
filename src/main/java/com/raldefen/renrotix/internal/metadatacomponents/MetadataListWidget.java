/*
 * Shows the metadata resources of one connection as a flat list or a tree, with a toolbar for
 * filter settings, refresh, search, layout toggle and views. A refresh picks the metadata types to
 * load, fetches them through the connection's workspace handler on a background runner, stores the
 * resources matching the active filter in the model, then filter applies the search text and feeds
 * the table. The refreshing flag blocks overlapping refreshes and searches until the background
 * work ends. The grid is rebuilt whenever the tree or list layout changes.
 */
package com.raldefen.renrotix.internal.metadatacomponents;

import com.raldefen.common.core.model.ChangeType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataListWidgetModel;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.ExplorerMetadataSettingsDialog;
import com.raldefen.renrotix.internal.view.explorer.MetadataWorkspaceHandler;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class MetadataListWidget extends RfeMarginComposite implements Initable {

    /**
     * Preference key for the layout choice, read at construction with tree as the default and also
     * handed to the toggle button.
     */
    private static final String PREF_VIEW_TREE = "MetadataListWidget.viewTree";

    private Connection conn;
    private Datatable<MetadataResource> datatable;
    private boolean initDone;
    private Refresher refresher = new Refresher();
    private DatatableOptions<MetadataResource> options;
    /**
     * Set while a background load runs; refreshInternal and filter both return at once while it is
     * true.
     */
    private boolean refreshing = false;
    private MetadataWorkspaceHandler metadataHandler;
    private RfeToolBar tb;
    private boolean viewTree = Preferences.getBoolean(PREF_VIEW_TREE, true);
    private MetadataListWidgetModel model;

    public MetadataListWidget(Composite parent, Connection conn) {
        super(parent, SWT.NONE);
        this.model = new MetadataListWidgetModel();
        this.conn = conn;
        metadataHandler = conn.getMetadataWorkspaceHandler();
        // Without this licence feature only an error text is shown and the toolbar and grid are
        // never created, so datatable stays null and init does nothing.
        if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
            new ErrorText(this, "Metadata feature is not available in Enterprise edition");
            return;
        }
        createToolBar();
        createGrid();
        refreshInternal(false, "all");
    }

    private void createToolBar() {
        tb = new RfeToolBar(this);
        tb.buttonFilter(this::openFilterDialog);
        // The refresh menu is filled each time it opens, so the selected-types entry appears only
        // while rows are selected.
        tb.addMenuRefresh(mgr -> {
            mgr.add("All Metadata Types", () -> refreshInternal(true, "all"));
            if (datatable.isSelected())
                mgr.add("Selected Metadata Types", () -> refreshInternal(true, "selected"));
        });
        tb.separator();
        tb.addSearch("default", "Search List or Tree", "Searching for metadata list", val -> filter());
        tb.buttonToggle("hierarchicalLayout.png", null, "Show the metadata list as List or Tree", viewTree,
                PREF_VIEW_TREE, toggle -> {
                    viewTree = toggle;
                    createGrid();
                    setNewInput();
                });
        tb.separator();
        tb.addMenu("View", null, null, mgr -> {
            mgr.add("Supported Metadata Types", this::viewSupportedMetadataTypes);
            mgr.add("Metadata Warnings", this::viewWarnings);
        });
        tb.separator();
        tb.addStatus();
    }

    private void openFilterDialog() {
        // Edits the first stored filter, which MetadataService creates if none exists; on OK the
        // filters are saved and the list reloaded without forcing a server fetch.
        var dialog = new ExplorerMetadataSettingsDialog(Utils.getMainShell(), false, false,
                MetadataService.instance.getFilter());
        if (!Utils.isOk(dialog.open()))
            return;
        MetadataService.instance.save();
        refreshInternal(false, "all");
    }

    private void createGrid() {
        // Drops the previous table first, as this runs again on every layout toggle.
        Utils.dispose(datatable);

        this.options = new DatatableOptions<>();
        // Row numbers and virtual rendering apply only to the flat list.
        this.options.setShowRowNums(!viewTree);
        this.options.setVirtual(!viewTree);
        this.options.setTree(viewTree);
        this.options.setShowFilter(false);
        this.options.setChildrenPreKnown(true);
        // The id gets a tree or flat suffix, so each layout has its own table id, e.g. ending in
        // MetadataListWidget-modetree.
        this.options.setTableId(this.getClass().getCanonicalName() + "-mode" + (viewTree ? "tree" : "flat"));
        this.options.setMenuHandler(this::addMenuItems);
        this.options.setOpenHandler(sels -> openComponents(false));
        // Rows without a change type, or with none, keep the default background; otherwise the
        // first of add, update or delete that matches picks the colour.
        this.options.setBgColorProvider(value -> {
            if (value.getChangeType() == null || value.getChangeType() == ChangeType.none)
                return null;
            if (value.getChangeType().isAdd())
                return UIResources.getColor("#656565");
            if (value.getChangeType().isUpdate())
                return UIResources.getColor("#757575");
            if (value.getChangeType().isDelete())
                return UIResources.getColor("#869864");

            return null;
        });
        this.options.addColumn("File Name", DatatableColType.text, 250, value -> {
            // File names are URL-decoded for display.
            return Dtils.urlDecode(value.getFileName());
        });
        this.options.addColumn("Created By", DatatableColType.text, 100, value -> {
            return value.getCreatedByName();
        });
        this.options.addColumn("Created Date", DatatableColType.datetime, 150, value -> {
            return value.getCreatedDate();
        });
        this.options.addColumn("Modified By", DatatableColType.text, 100, value -> {
            return value.getLastModifiedByName();
        });
        this.options.addColumn("Modified Date", DatatableColType.datetime, 150, value -> {
            return value.getLastModifiedDate();
        });
        this.options.addColumn("Id", DatatableColType.text, 100, value -> {
            return value.getId();
        });
        datatable = new Datatable<>(this, this.options);
        updateLayout();
    }

    public void updateLayout() {
        layout();
    }

    private void openComponents(boolean forceRefresh) {
    }

    private Function<MetadataResource, Image> getImageProvider() {
        return v -> {
            if (metadataHandler.isMetadataFileExists(v.getFileName())) {
                if (v.getType().isChild())
                    return UIResources.getImage("icons2/getterInXml.png;icons2/getterInXml_dark.png");
                return UIResources.getImage("icons2/xml.png");
            }
            if (v.getType().isChild())
                return UIResources.getImage("icons2/getterInXml.png;icons2/getterInXml_dark.png");
            else
                return UIResources.getImage("icons2/xml.png");
        };
    }

    private void setNewInput() {
        // Clears the table before setting the new input; tree mode takes the model's tree, flat
        // mode its filtered list.
        datatable.setInput(new ArrayList<>());
        datatable.setInput(
                viewTree ? model.getResourcesTree() : model.getFilteredResources());
        updateListStatus();
    }

    private void addMenuItems(RfeMenuManager mgr) {
        // Both refresh entries force a server fetch, unlike the initial load from the constructor.
        mgr.add("Refresh All", () -> refreshInternal(true, "all"));
        if (datatable.isSelected()) {
            mgr.add("Refresh Selected", () -> refreshInternal(true, "selected"));
            mgr.separator();
            mgr.add("Open", () -> openComponents(false));
            RfeMenuManager openSfdc = mgr.addMenu("Open Salesforce UI");
            openSfdc.add("View Page", () -> {
                // Opens one Salesforce page per selected row, building the path from its id; rows
                // with a blank id are skipped.
                for (MetadataResource comp : datatable.getSelections()) {
                    if (Dtils.isBlank(comp.getId()))
                        continue;
                    conn.openSalesforcePath("/" + comp.getId());
                }
            });
            mgr.separator();
            mgr.add(Utils.newAction("Add to New Package.xml", this::createPackageXml));
            mgr.separator();
        }
    }

    private void createPackageXml() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init() {
        // Runs at most once, and only when the grid exists.
        if (initDone || datatable == null)
            return;
        refreshInternal(false, "all");
        initDone = true;
    }

    private void refreshInternal(boolean forceRefresh, String scope) {
        if (refreshing)
            return;

        // Create refresh request for components selected based on filter settings
        String orgLocalNamespace = conn.getOrgNamespace();
        // Type choice: for the selected scope, the distinct sorted types of the selected rows;
        // otherwise the filter's types that the org supports, or, when none of those remain, every
        // non-deprecated supported type.
        List<MetadataType> refreshTypes = new ArrayList<>();
        List<MetadataType> supportedTypes = conn.getMetadataHandler().describeMetadata().getTypes().stream()
                .filter(type -> !type.isDeprecated()).collect(Collectors.toList());
        var filters = MetadataService.instance.getFilter();
        var filteredTypes = filters.getMetadataTypes().stream().filter(type -> supportedTypes.contains(type))
                .collect(Collectors.toList());
        if ("selected".equalsIgnoreCase(scope)) {
            refreshTypes.addAll(datatable.getSelections().stream().map(comp -> comp.getType()).distinct().sorted()
                    .collect(Collectors.toList()));
        } else if (!filteredTypes.isEmpty()) {
            refreshTypes.addAll(filteredTypes);
        } else {
            refreshTypes.addAll(supportedTypes);
        }
        // With nothing to load, the current model is just re-filtered, e.g. when the org reports
        // no supported types.
        if (refreshTypes.isEmpty()) {
            filter();
            return;
        }
        String status = "Loading Metadata List...";
        tb.setStatus(status);
        // Set on the calling thread before the background work starts, so a second refresh request
        // returns at the guard above.
        refreshing = true;
        refresher.runInExecutingWidget(this, status, monitor -> {
            try {
                // This call loads the chosen types, forcing a server fetch when requested, and its
                // result is not used. The next call reads the filter's types, or every supported type
                // when the filter names none, without forcing. The model is therefore rebuilt from
                // that full type set, not only from the types just refreshed.
                metadataHandler.getMetadataList(
                        Dtils.mapValues(refreshTypes, t -> new MetadataListReq(t)), forceRefresh, false);
                MetadataListResult listResult = metadataHandler.getMetadataList(
                        Dtils.mapValues(filteredTypes.isEmpty() ? supportedTypes : filteredTypes,
                                t -> new MetadataListReq(t)), false, false);
                // Keeps only resources that pass the active filter's rules for the org's local
                // namespace.
                this.model.setResources(listResult.getComponents().stream()
                        .filter(res -> filters.isMatchesFilters(orgLocalNamespace, res)).collect(Collectors.toList()));
            } catch (Exception e) {
                Utils.handleException(e);
            } finally {
                // Cleared in finally so a failed load does not block later refreshes, and before
                // filter runs so its refreshing guard lets it through.
                refreshing = false;
            }
            Utils.syncExec(() -> tb.setStatus(""));
            // A widget disposed during the load skips the table update.
            if (isDisposed())
                return;
            Utils.syncExec(this::filter);
        });
    }

    /**
     * Example: 120 resources with 45 matching the search gives 'Showing 45 of 120 resources'; when
     * both counts match only the total is shown.
     */
    private void updateListStatus() {
        String status = "";
        int totalSize = model.getResources().size();
        int filtered = model.getFilteredResources().size();
        if (totalSize == filtered)
            status = "Showing " + Utils.formatNumber(totalSize) + " resources";
        else
            status = "Showing " + Utils.formatNumber(filtered) + " of " + Utils.formatNumber(totalSize)
                    + " resources";
        tb.setStatus(status);
    }

    public void filter() {
        if (refreshing)
            return;
        // The search text goes to both the model and the table options before the input is
        // rebuilt.
        String text = tb.getSearchQuery();
        this.model.setSearchText(text);
        this.options.setFilterText(text);
        updateListStatus();
        setNewInput();
    }

    public void viewWarnings() {
    }

    public void viewSupportedMetadataTypes() {
        // Shows the org's supported types for this connection in a separate dialog.
        var dialog = new SupportedMetadataTypesDialog(Utils.getMainShell(), conn);
        dialog.open();
    }

}
