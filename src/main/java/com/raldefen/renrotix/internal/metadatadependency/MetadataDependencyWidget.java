/*
 * Shows a Metadata Dependency API analysis for the components chosen by connection, metadata type
 * and a name query, in two linked grids. The constructor builds the toolbar and an info text, then
 * runs refresh() at once when a connection and a query are both given. refresh() fetches results
 * in a background job and hands them to setCompsInput on the UI thread; that method swaps the info
 * text for a split view of components and their dependencies on first use. Selecting components
 * fills the dependency grid, whose menu and open action lead to opening, searching or drilling
 * into referenced files.
 */
package com.raldefen.renrotix.internal.metadatadependency;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.renrotix.internal.common.DisplayText;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongTextDialog;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.ComboMetadataTypes;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.metadatadependency.model.MetadataDependency;
import com.raldefen.renrotix.internal.metadatadependency.model.MetadataDependencyComponent;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.ProjectService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MetadataDependencyWidget extends ConnectionColorComposite {
    /**
     * Initial type and query passed in; setInput reads them once, while refresh() reads the live
     * toolbar widgets instead.
     */
    private MetadataType type;
    private String search;
    private RfeToolBar tb;
    private ComboConns conns;
    private ComboMetadataTypes types;
    /**
     * Null until the first result arrives, so it also marks whether the grids have been built yet.
     */
    private DatatableGrid<MetadataDependency> gridDeps;
    private DisplayText displayText;
    private DatatableGrid<MetadataDependencyComponent> gridComps;
    /**
     * Last fetched component list; it stays null until a refresh succeeds, which exportData checks
     * before going on.
     */
    private List<MetadataDependencyComponent> dependencyResult;
    
    
    /**
     * Takes a connection, a type and a search string, any of which may be null or blank; the
     * widget then opens with empty selections and waits for the user.
     */
    public MetadataDependencyWidget(Composite parent, Connection conn, MetadataType type, String searchString) {
        super(parent, conn);
        this.type = type;
        this.search = searchString;
        
        // Without the Professional+ licence only the error text is added and the constructor
        // returns, so the toolbar, combos and setInput are never reached and their fields stay
        // null.
        if(!LicenseLimits.instance.isProPlus()) {
            new ErrorText(this, "Metadata Dependency feature is available in Professional+ editons");
            return;
        }
        createToolbar(this);
        
        // The info text fills the widget until the first result is shown, then setCompsInput
        // disposes it.
        displayText = new DisplayText(this, ""
                + "Please keep following points in mind when using Metadata Dependency.\n"
                + "\n"
                + "1. This feature uses Salesforce Metadata Dependency API to search for references which works only for Custom Components.\n"
                + "2. This works only if there are hard-references for this component. If you are storing component name in some settings or records or "
                + "if you are dynamically loading a resource, this will not identify those dependencies.\n"
                + "3. Use the dependency analysis data as one data-point towards your complete analysis of a component usage and not as final conclusion.");
        // Must run after createToolbar, since it writes into the combos and search field that
        // method creates.
        setInput();
    }
    
    private void setInput() {
        if (conn != null) {
            conns.setConnection(conn);
        }
        if (type != null) {
            types.setType(type);
        }
        
        if(Dtils.isNotBlank(search)) {
            tb.setSearchDataQuery(search);
        }
        // An automatic fetch needs both a connection and a query, so a blank query never prompts
        // the fetch-all question at startup.
        if(conn != null && Dtils.isNotBlank(search)) {
            refresh();
        }
    }    
    
    private void createComponentsGrid(Composite comp) {
        RfeMarginComposite comp2 = new RfeMarginComposite(comp);
        Label lbl = new Label(comp2, SWT.NONE);
        lbl.setText("Components");
        // This local toolbar shadows the field, so searches and statuses here stay with the
        // components grid and don't reach the main toolbar.
        RfeToolBar tb = new RfeToolBar(comp2);
        tb.addSearch(val -> gridComps.setSearchRows(val));
        tb.addStatus();
        
        DatatableOptions<MetadataDependencyComponent> options = new DatatableOptions<MetadataDependencyComponent>();
        // The table id is the class name plus a suffix, keeping this grid's id apart from the
        // dependencies grid's ".dependencies" id.
        options.setTableId(this.getClass().getCanonicalName() + ".components");
        options.setShowFilter(false);
        options.setStatusConsumer(msg -> tb.setStatus(msg));
        options.setConnection(conn);
        options.setRecordsPlural("Components");
        options.setSelectionHandler(sel -> showDependencies());
        
        options.addColumn("Name", DatatableColType.text, 300, value -> value.getName());
        // The two count columns split one list by direction; a component with three dependencies,
        // two marked references and one referenced-by, shows 2 here and 1 in the next column.
        options.addColumn("References", DatatableColType.int_, 100, value -> Dtils.filter(value.getDependencies(), it -> it.isReferences()).size());
        options.addColumn("Referenced By", DatatableColType.int_, 100, value -> Dtils.filter(value.getDependencies(), it -> it.isReferencedBy()).size());
        options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getNamespace());
        options.addColumn("Id", DatatableColType.text, 150, value -> value.getId());

        gridComps = new DatatableGrid<MetadataDependencyComponent>(comp2, options);
    }
    
    /**
     * Runs on each component selection and joins the dependencies of every selected component with
     * no de-duplication, so picking components with 2 and 3 dependencies gives 5 rows.
     */
    private void showDependencies() {
        List<MetadataDependency> deps = new ArrayList<>();
        gridComps.getSelections().forEach(c -> deps.addAll(c.getDependencies()));
        gridDeps.setInput(deps);
    }
    
    private void createDependenciesGrid(Composite comp) {
        RfeMarginComposite comp2 = new RfeMarginComposite(comp);
        Label lbl = new Label(comp2, SWT.NONE);
        lbl.setText("Dependencies (select one or more Components)");
        RfeToolBar tb = new RfeToolBar(comp2);
        tb.addSearch(val -> gridDeps.setSearchRows(val));
        tb.addStatus();
        
        DatatableOptions<MetadataDependency> options = new DatatableOptions<MetadataDependency>();
        options.setTableId(this.getClass().getCanonicalName() + ".dependencies");
        options.setShowFilter(false);
        options.setStatusConsumer(msg -> tb.setStatus(msg));
        options.setMenuHandler(this::addMenuItems);
        // Opening rows runs a text search rather than opening files, while opening files is
        // offered through the context menu.
        options.setOpenHandler(vals -> searchItems());
        options.setConnection(conn);
        options.setRecordsPlural("Dependencies");
        
        options.addColumn("Dependency Metadata Type", DatatableColType.text, 100, value -> value.getRefType());
        options.addColumn("Dependency Name", DatatableColType.text, 300, value -> value.getRefName());
        options.addColumn("Reference Type", DatatableColType.text, 100, value -> value.getDependnecyType());
        options.addColumn("Dependency Namespace", DatatableColType.text, 150, value -> value.getRefNamespace());
        options.addColumn("Dependency Id", DatatableColType.text, 100, value -> value.getRefId());
        options.addColumn("Component Type", DatatableColType.text, 300, value -> value.getType());
        options.addColumn("Component Name", DatatableColType.text, 300, value -> value.getName());
        options.addColumn("Component Id", DatatableColType.text, 300, value -> value.getId());

        gridDeps = new DatatableGrid<MetadataDependency>(comp2, options);
    }
    

    /**
     * Drills into the referenced component by opening a new dependency view for it, and acts only
     * when exactly one row is selected.
     */
    private void viewDependencies() {
        if(gridDeps.isSingleSelection()) {
            MetadataDependency dep = gridDeps.getSelection();
            // The type name is checked before valueOf is called, so a type the model does not know
            // gives an error dialog instead of a failed lookup.
            if(!MetadataType.isValid(dep.getRefType())) {
                Utils.showError("Metadata Dependency Not Available", "Metadata dependency analysis is not available for type " + dep.getRefType());
                return;
            }
            ActionsManager.instance.openMetadataDependency(conn, MetadataType.valueOf(dep.getRefType()), dep.getRefName());
        }
    }
    
    /**
     * Needs at least one selected row; rows whose referenced type fails validation are then
     * dropped by getOpenFiles, not reported.
     */
    private void openItems() {
        if(gridDeps.getSelections().isEmpty()) {
            tb.setStatusError("Please select one or more items and try again");
            return;
        }

        ActionsManager.instance.openMetadataFiles(conn, getOpenFiles());
    }

    private void searchItems() {
        // Needs a selected component in the upper grid, even though the search itself is built
        // from the dependency rows.
        MetadataDependencyComponent dep = gridComps.getSelection();
        if(dep == null) {
            tb.setStatusError("Please select a Dependency to be able to search");
            return;
        }
        long references = gridDeps.getSelections().stream().filter(sel -> sel.isReferences()).count();
        // This allows zero or one selected 'References' row and stops when two or more are
        // selected, since only one referenced name can become the search text.
        if(references > 0 && references != 1) {
            tb.setStatusError("You can search with in one Dependency of type 'References'!");
            return;
        }
        List<String> files = getSearchFiles();
        String searchText = getSearchText();
        // When no selected row maps to a valid type the list is empty and nothing happens, with no
        // status message.
        if(!files.isEmpty()) {
            String fSearchText = searchText;
            // In the job, missing files are fetched first and the project refreshed, so the search
            // runs over files that exist locally; the search is given only the last path segment,
            // as FilenameUtils.getName turns "a/b/Foo.cls" into "Foo.cls".
            conn.runInJob("Fetching details and searching...", (monitor) -> {
                conn.getMetadataWorkspaceHandler().fetchMissingMetadataFiles(files, monitor);
                ProjectService.instance.refreshProject(conn.getName(), monitor);
                ActionsManager.instance.searchMetadata(conn, Dtils.mapValues(files, (file) -> FilenameUtils.getName(file)), fSearchText, monitor);
            });
        }
    }

    /**
     * Picks the name to look for inside the files from getSearchFiles: the referenced name for a
     * 'References' row, otherwise the row's own component name.
     */
    private String getSearchText() {
        MetadataDependency dep = gridDeps.getSelection();
        String searchText = null;
        if(dep.isReferences()) {
            searchText = dep.getRefName();
            // Child types are written as parent.child, so only the part after the last dot is
            // searched; "Account.Status__c" becomes "Status__c".
            if(searchText.contains(".") && MetadataType.isValid(dep.getRefType()) && MetadataType.valueOf(dep.getRefType()).isChild()) {
                searchText = StringUtils.substringAfterLast(searchText, ".");
            }
        } else {
            // Is referencedBy
            searchText = dep.getName();
            if(searchText.contains(".") && MetadataType.isValid(dep.getType()) && MetadataType.valueOf(dep.getType()).isChild()) {
                searchText = StringUtils.substringAfterLast(searchText, ".");
            }
        }
        return searchText;
    }
    
    /**
     * Picks the file on the opposite side from getSearchText: for a 'References' row the
     * component's own file, which holds the reference, and for other rows the referenced
     * component's file.
     */
    private List<String> getSearchFiles() {
        return gridDeps.getSelections().stream().filter(dep -> {
            if(dep.isReferences()) {
                return MetadataType.isValid(dep.getType());
            } else {
                return MetadataType.isValid(dep.getRefType());
            }
        }).map(dep -> {
            if(dep.isReferences()) {
                return MetadataUtils.getFileName(MetadataType.valueOf(dep.getType()), dep.getName());
            } else {
                return MetadataUtils.getFileName(MetadataType.valueOf(dep.getRefType()), dep.getRefName());
            }
        }).collect(Collectors.toList());
    }
    /**
     * Always uses the referenced side of each row, whatever its direction, and skips rows whose
     * referenced type fails validation.
     */
    private List<String> getOpenFiles() {
        return gridDeps.getSelections().stream().filter(comp -> MetadataType.isValid(comp.getRefType()))
            .map(comp -> MetadataUtils.getFileName(MetadataType.valueOf(comp.getRefType()), comp.getRefName()))
            .collect(Collectors.toList());
    }
    
    private void createToolbar(Composite comp) {
        tb = new RfeToolBar(comp);
        conns = tb.addConnections(conn);
        // Switching connection in the combo hands the new one to setConnection.
        conns.setConnectionChangeCallback(conn -> setConnection(conn));
        tb.separator();
        types = new ComboMetadataTypes(tb, null);
        tb.addControl(types, 150);
        // The first handler does nothing; only the second one starts a fetch.
        tb.addSearchRows(val -> {}, val -> refresh());
        tb.buttonEdit("", "Edit the Metadata Names in full text editor dialog", () -> editText());
        tb.buttonExecute("View Dependency", "View Dependency", () -> refresh());
        tb.separator();
        tb.button(null, "Export", "Export dependency analysis data", () -> exportData());
        tb.separator();
        tb.addStatus(null, true);
    }
    
    private void exportData() {
        if(dependencyResult == null) {
            tb.setStatusError("Analysis result is empty!");
            return;
        }
    }
    
    /**
     * The dialog is filled with the current query; cancelling leaves it unchanged, and OK replaces
     * it without starting a fetch.
     */
    private void editText() {
        LongTextDialog dialog = new LongTextDialog(Utils.getMainShell(), 
            "Metadata Full Names",
            "Enter one or more metadata names whose dependency needs to be shown. You can enter either comma separated or new line",
            tb.getSearchDataQuery(),
            false);
        if(!Utils.isOk(dialog.open())) {
            return;
        }
        tb.setSearchDataQuery(dialog.getText());
    }
    
    /**
     * The menu is rebuilt from the current selection: search and open need any selection, and
     * drill-down needs exactly one row, the same check viewDependencies makes.
     */
    private void addMenuItems(RfeMenuManager mgr) {
        if(gridDeps.isSelected()) {
            mgr.add("Search Files", () -> searchItems());
            mgr.add("Open Files", () -> openItems());
        }
        if(gridDeps.isSingleSelection()) {
            mgr.add("View Metadata Dependency", () -> viewDependencies());
        }
    }
    
    private void refresh() {
        // Connection, type and query are read here on the UI thread before the job starts, since
        // the job captures these local copies.
        Connection conn = conns.getConnectedConnection();
        MetadataType type = types.getType();
        String search = tb.getSearchDataQuery();
        
        // A blank query means every component of the type is fetched, so the user must confirm
        // first.
        if(Dtils.isBlank(search)) {
            if(!Utils.openQuestion("Fetch All?", "Are you sure you want to fetch details of all " + type + " components?")) {
                return;
            }
        }
        
        tb.runInJobInWidget(this, "Getting Metadata Dependency...", (monitor) -> {
            monitor.beginTask("", IProgressMonitor.UNKNOWN);
            try {
                List<MetadataDependencyComponent> dependency = MetadataDependencyService.instance.getDependency(conn, type, search, monitor);
                // The service call runs off the UI thread; widget updates are sent back through
                // syncExec.
                Utils.syncExec(() -> {
                    setCompsInput(dependency);
                    tb.setStatus("");
                });
            } catch(Exception e) {
                // The status is cleared and an error shown, then the exception is thrown again so
                // the job also records the failure.
                Utils.syncExec(() -> {
                    tb.setStatus("");
                    tb.setStatusError("Error error the dependency");
                });
                throw e;
            }
        });
    }

    private void setCompsInput(List<MetadataDependencyComponent> dependency) {
        // Grids are created lazily on first result, replacing the info text
        if(gridDeps == null) {
            Utils.dispose(displayText);
            RfeSash sash = new RfeSash(this, SWT.HORIZONTAL);
            createComponentsGrid(sash);
            createDependenciesGrid(sash);
            sash.setSizes(30, 70);
            this.layout(true);
        }
        this.dependencyResult = dependency;
        gridComps.setInput(dependency);
        // The dependency grid is emptied for the new result; with an empty result no component is
        // selected and both grids stay empty.
        gridDeps.setInput(new ArrayList<MetadataDependency>());
        if(!dependency.isEmpty()) {
            gridComps.setSelection(dependency.get(0));
        }
    }
}
