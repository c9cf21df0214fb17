package com.raldefen.renrotix.internal.packagexmleditor;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.explorer.ExplorerMetadataSettingsDialog;
import com.raldefen.renrotix.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists a connection's metadata components for the chosen types. Each Add passes the selected rows
 * to the consumer.
 */
public class PackageXmlEditorComponentsPickerDialog extends RfeTitleAreaDialog {
    private ComboConns cboConn;
    private List<MetadataResource> comps = new ArrayList<>();
    private Datatable<MetadataResource> datatable;
    private List<MetadataResource> selectedResources;
    private RfeToolBar tb;
    private Consumer<List<MetadataResource>> resourcesConsumer;
    private MetadataFilters filters = new MetadataFilters();
    private Refresher refresher = new Refresher();
    private Composite container;
    private RfeFillingComposite compRefresher;
    private Composite comp;

    public PackageXmlEditorComponentsPickerDialog(Shell parentShell,
            Consumer<List<MetadataResource>> componentsConsumer) {
        super(parentShell, PackageXmlEditorComponentsPickerDialog.class.getSimpleName(), true);
        this.resourcesConsumer = componentsConsumer;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Add Components to Package from Connection");
        setMessage("Select connection, specify Metadata Types to show and then "
                + "choose resources to add. If you want to refresh the Components list, click Refresh button");

        Composite area = (Composite) super.createDialogArea(parent);
        container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        cboConn = new ComboConns(container, false);
        // A connection change reloads with forceRefresh false. Only the Refresh button passes
        // true.
        cboConn.setConnectionChangeCallback(conn -> handleConnChange(false));

        comp = new RfeFillingComposite(container);

        createToolBar(comp);
        createGrid(comp);

        compRefresher = new RfeFillingComposite(comp);
        compRefresher.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Initial load for the preselected connection. It must run after createGrid, because
        // handleConnChange uses datatable.
        handleConnChange(false);

        return area;
    }

    private void createToolBar(Composite container) {
        tb = new RfeToolBar(container);

        tb.buttonFilter("Filter", "Select metadata types whose resources needs to be shown", this::filterTypes);
        tb.buttonRefresh(() -> refresh());
        tb.separator();
        tb.addSearch("default", "Search Resources", "Searching for metadata list", val -> filter());
        tb.separator();
        tb.addStatus();
    }

    private void filterTypes() {
        ExplorerMetadataSettingsDialog dialog = new ExplorerMetadataSettingsDialog(Utils.getMainShell(), false, false,
                filters);

        if (!Utils.isOk(dialog.open())) {
            return;
        }

        // Filters are replaced only when the settings dialog returns OK. The list is then reloaded
        // without forcing a refresh.
        this.filters = dialog.getFilters();

        handleConnChange(false);

    }

    private void filter() {
        // Search only filters rows already loaded. It triggers no reload.
        datatable.setSearchRows(tb.getSearchQuery());
    }

    private void createGrid(Composite container) {
        DatatableOptions<MetadataResource> options = new DatatableOptions<MetadataResource>();
        options.setStatusConsumer(status -> tb.setStatus(status));
        options.setShowFilter(false);
        options.setVirtual(false);
        options.setRecordsPlural("Components");
        // A reload does not keep the previous selection.
        options.setPreserveSelectionOnNewInput(false);

        options.addColumn("Type", DatatableColType.text, 200, value -> value.getType(),
                v -> UIResources.getImage("metadata_file.png"));
        options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getNamespace());
        options.addColumn("Name", DatatableColType.text, 300, v -> v.getName());
        options.addColumn("Parent", DatatableColType.text, 100, value -> value.getParent());
        options.addColumn("Created By", DatatableColType.text, 200, value -> value.getCreatedByName());
        options.addColumn("Created Date", DatatableColType.datetime, 175, value -> value.getCreatedDate());
        options.addColumn("Modified By", DatatableColType.text, 200, value -> value.getLastModifiedByName());
        options.addColumn("Modified Date", DatatableColType.datetime, 175, value -> value.getLastModifiedDate());

        datatable = new Datatable<MetadataResource>(container, options);
    }

    private void handleConnChange(boolean forceRefresh) {
        // Cleared first, so rows from the previous connection never stay visible. The grid also
        // stays empty when there is no connection or the connection attempt fails.
        datatable.setInput(new ArrayList<>());
        Connection conn = cboConn.getConnection();

        if (conn == null) {
            return;
        }

        // ensureConnected may leave the connection unconnected. isConnected is checked afterwards,
        // and the grid stays empty in that case.
        conn.ensureConnected();

        if (!conn.isConnected()) {
            return;
        }

        refresher.runInExecutingWidget(comp, "Loading Metadata List...", monitor -> {

            // Sorted by type, then name. The key joins them with a NUL separator, which sorts below
            // any name character, so rows group by type.
            comps = conn.getMetadataWorkspaceHandler().getMetadataList(filters, forceRefresh).getComponents().stream()
                    .sorted(TypeUtils.compare(item -> item.getType() + "\u0000" + item.getName()))
                    .collect(Collectors.toList());

            // The grid is updated through syncExec so the widget is changed on the UI thread.
            Utils.syncExec(() -> datatable.setInput(comps));
        });
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Add and Close", true);
        // Labelled Close rather than Cancel, because Add may already have delivered components.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);

        // 998 is not a standard dialog id, so this button adds without closing the dialog.
        Button btnAdd = createButton(parent, 998, "Add", false);
        btnAdd.addSelectionListener(Utils.newSelectionAdapter(e -> add()));
    }

    private void add() {
        selectedResources = datatable.getSelections();

        // An empty selection shows an error, and nothing is sent to the consumer.
        if (selectedResources.isEmpty()) {
            setErrorMessage("Please select one or more Components and try again.");
            return;
        }

        resourcesConsumer.accept(selectedResources);
    }

    private void refresh() {
        handleConnChange(true);
    }

    @Override
    protected void okPressed() {
        add();

        // The dialog closes only if add() had something to send. Otherwise it stays open with the
        // error shown.
        if (datatable.getSelections().isEmpty())
            return;

        super.okPressed();
    }

    /**
     * Null until Add or OK is first used. Holds an empty list after an attempt with nothing
     * selected.
     */
    public List<MetadataResource> getSelection() {
        return this.selectedResources;
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(1000, 800);
    }
}
