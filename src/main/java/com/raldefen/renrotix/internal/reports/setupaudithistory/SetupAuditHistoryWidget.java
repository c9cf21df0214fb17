/*
 * Shows Setup Audit History as a paginated grid, with search criteria chosen in a dialog. The
 * toolbar's search button opens UserSearchCriteriaDialog, stores the request in req and starts a
 * refresh; the refresh button reruns the last request after checking it. refresh, handed to
 * RefreshableWidget together with createGrid, loads history through SetupAuditHistoryService, and
 * createGrid shows whatever list refresh last stored. Without the license flag, only an error text
 * is shown.
 */
package com.raldefen.renrotix.internal.reports.setupaudithistory;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.connection.handlers.RefreshableWidget;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.reports.setupaudithistory.model.SetupAuditHistoryEntry;
import com.raldefen.renrotix.internal.usersmgmt.UserSearchCriteriaDialog;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaOptions;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class SetupAuditHistoryWidget extends RfeMarginComposite {

    private SetupAuditHistoryService service = SetupAuditHistoryService.instance;
    private DatatableGrid<SetupAuditHistoryEntry> datatable;
    private Connection conn;
    private RfeToolBar toolBar;
    private RefreshableWidget rwidget;
    /**
     * Result of the last load; it is null until one has run and is replaced wholesale on each
     * refresh rather than merged.
     */
    private List<SetupAuditHistoryEntry> history;
    /**
     * Last accepted criteria; it stays null until the dialog has been confirmed once, which
     * initRefresh checks before loading.
     */
    private UserSearchCriteriaReq req;

    public SetupAuditHistoryWidget(Composite parent, Connection conn, boolean showConnColor) {
        super(parent);
        this.conn = conn;
        
        // Returning here leaves toolBar, rwidget and datatable null; since no toolbar is created,
        // none of the handlers that use them can be triggered.
        if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
            new ErrorText(this, "Setup Audit History feature is availalble in Enterprise Edition");
            return;
        }
        
        // With showConnColor set, the content goes inside a ConnectionColorComposite; otherwise it
        // is added straight to this composite.
        Composite comp = showConnColor ? new ConnectionColorComposite(this, conn) : this;
        createToolBar(comp);
        // The three callbacks supply the placeholder shown before any search, the loading step
        // that fills history, and the grid builder that reads it.
        rwidget = new RefreshableWidget(comp, this::createInitialWidget,
                monitor -> refresh(monitor), this::createGrid);
    }
    
    private void createInitialWidget(Composite parent) {
        LongText longText = new LongText(parent, true, true, false);
        longText.setText("Specify search criteria to list Setup Audit history");
    }
    
    private void createToolBar(Composite cmpServer) {
        toolBar = new RfeToolBar(cmpServer);
        
        toolBar.buttonSearch("", () -> openSearchDialog());
        toolBar.buttonRefresh(() -> initRefresh());
        // The grid exists only after a load has produced one, so search text typed before then is
        // ignored rather than passed to a null datatable.
        toolBar.addSearchRows(val -> {
            if (datatable != null) {
                datatable.setSearchRows(val);
            }
        });
        toolBar.addSearchCols(val -> {
            if (datatable != null) {
                datatable.setSearchCols(val);
            }
        });
        toolBar.separator();
        toolBar.addStatus(null);
    }
    
    private void openSearchDialog() {
        // Passing the current req prefills the dialog with the previous criteria; the options mark
        // it as the setup audit variant and give it a settings key of its own.
        UserSearchCriteriaDialog dialog = new UserSearchCriteriaDialog(Utils.getMainShell(), req,
            new UserSearchCriteriaOptions().setSetupAudit(true).setSettingsKey("UserSearchCriteriaSetupAuditHistory")
                .setDialogTitle("Setup Audit Search Criteria").setDialogMessage(""));
        // Cancelling returns before req is replaced, so the previous criteria and grid stay as
        // they were.
        if (!Utils.isOk(dialog.open())) {
            return;
        }
        req = dialog.getRequest();
        initRefresh();
    }


    private void initRefresh() {
        if (req == null) {
            toolBar.setStatusError("Please speify search criteria");
            return;
        }
        // A start time is required, so the query always has a lower CreatedDate bound; an end time
        // is optional.
        if (req.timeStart == null) {
            toolBar.setStatusError("Login Time - Start must be specified in search criteria");
            return;
        }
        
        rwidget.refresh("Refreshing Setup Audit History...");
    }
    
    
    /**
     * Builds a new grid on each call and feeds it the current history; datatable is reassigned, so
     * the toolbar search handlers act on the newest grid.
     */
    private void createGrid(Composite parent) {
        DatatableOptions<SetupAuditHistoryEntry> options = new DatatableOptions<>();
        options.setShowFilter(false);
        options.setPaginated(true);
        options.setRecordsPlural("Setup Audit Entries");
        options.setEmptyInputMessage("No setup audit history for specified criteria");
        // The canonical class name serves as the table id, giving this grid an identity separate
        // from other DatatableGrid uses.
        options.setTableId(getClass().getCanonicalName());
        // Grid status messages go to the toolbar status area, the same place initRefresh writes
        // its validation errors.
        options.setStatusConsumer(toolBar::setStatus);
        
        
        options.addColumn("Time", DatatableColType.datetime, 200, value -> value.getTime());
        // Columns that read value.user rely on the service giving every entry a user record, real
        // or placeholder.
        options.addColumn("Name", DatatableColType.text, 150, value -> value.user.getName());
        options.addColumn("Delegate User", DatatableColType.text, 300, value -> value.getDelegateUser());
        options.addColumn("Section", DatatableColType.text, 150, value -> value.getSection());
        options.addColumn("Action", DatatableColType.text, 300, value -> value.getAction());
        options.addColumn("Namespace", DatatableColType.text, 100, value -> value.getNamespace());
        
        options.addColumn("Email", DatatableColType.text, 200, value -> value.user.getEmail());
        options.addColumn("Username", DatatableColType.text, 200, value -> value.user.getUsername());
        options.addColumn("Active", DatatableColType.boolean_, 50, value -> value.user.getActive());
        
        options.addColumn("Title", DatatableColType.text, 250, value -> value.user.getTitle());
        options.addColumn("Department", DatatableColType.text, 100, value -> value.user.getDepartment());
        options.addColumn("Division", DatatableColType.text, 100, value -> value.user.getDivision());
        options.addColumn("Profile", DatatableColType.text, 100, value -> value.user.getProfileName());
        options.addColumn("Role", DatatableColType.text, 100, value -> value.user.getRoleName());
        options.addColumn("Usertype", DatatableColType.text, 200, value -> value.user.getUserType());
        options.addColumn("License", DatatableColType.text, 200, value -> value.user.getLicense());
        options.addColumn("Manager", DatatableColType.text, 200, value -> value.user.getManagerName());
        options.addColumn("Employee Number", DatatableColType.text, 100, value -> value.user.getEmployeeNumber());
        options.addColumn("Company", DatatableColType.text, 100, value -> value.user.getCompany());
        options.addColumn("Last Login Date", DatatableColType.datetime, 100, value -> value.user.getLastlogindate());
        
        // The raw creator id stays as the last column, which identifies the creator even when Name
        // shows a placeholder.
        options.addColumn("User Id", DatatableColType.text, 100, value -> value.getUserId());
        datatable = new DatatableGrid<>(parent, options);
        datatable.setInput(history);
    }
    
    private void refresh(IProgressMonitor monitor) {
        // Only stores the list, with the monitor passed through for progress; the display is left
        // to createGrid.
        history = service.getSetupAuditHistory(conn, req, monitor);
    }
    
}
