/*
 * Editor widget that shows the login history of one connection in a grid, behind a license check.
 * A toolbar opens the user search dialog and triggers refreshes, and the chosen criteria are kept
 * in req. The loader replaces history through LoginHistoryService, and the grid builder puts
 * history into a new DatatableGrid. The toolbar's row and column search boxes act on the grid once
 * it exists. The status area shows both validation errors and the grid's status.
 */
package com.raldefen.renrotix.internal.reports.loginhistory;

import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.Initable;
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
import com.raldefen.renrotix.internal.reports.loginhistory.model.LoginHistoryEntry;
import com.raldefen.renrotix.internal.usersmgmt.UserSearchCriteriaDialog;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaOptions;
import com.raldefen.renrotix.internal.usersmgmt.model.UserSearchCriteriaReq;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

/**
 * Implements Initable, but init does nothing; nothing loads until a search is run from the
 * toolbar.
 */
public class LoginHistoryWidget extends RfeMarginComposite implements Initable {
	private LoginHistoryService service = LoginHistoryService.instance;
    private DatatableGrid<LoginHistoryEntry> datatable;
	private Connection conn;
	private RfeToolBar toolBar;
	private RefreshableWidget rwidget;
	
	/**
	 * Starts empty and is replaced, not changed in place, by each refresh; createGrid hands the
	 * current list to the grid.
	 */
	private List<LoginHistoryEntry> history = new ArrayList<>();
	/**
	 * The last criteria accepted in the search dialog; it stays null until the first search, and
	 * while it is null a refresh is refused.
	 */
	private UserSearchCriteriaReq req;

	public LoginHistoryWidget(Composite parent, Connection conn, boolean showConnColor) {
		super(parent);
		this.conn = conn;
		
		// Without the license only an error text is added and the constructor returns, leaving
		// toolBar, rwidget and the grid null.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, "Login History feature is availalble in Enterprise Edition");
			return;
		}
		
		// With showConnColor, the toolbar and content go inside a ConnectionColorComposite;
		// otherwise they are added directly to this widget.
		Composite comp = showConnColor ? new ConnectionColorComposite(this, conn) : this;
		createToolBar(comp);
		
		// RefreshableWidget gets three callbacks: the placeholder shown before any search, the
		// loader that receives a progress monitor, and the grid builder that reads the history the
		// loader stored.
		rwidget = new RefreshableWidget(comp, this::createInitialWidget, monitor -> refresh(monitor), this::createGrid);
	}
	

	private void createInitialWidget(Composite parent) {
		LongText longText = new LongText(parent, true, true, false);
		longText.setText("Specify search criteria to list Login history");
	}
	
	private void createToolBar(Composite cmpServer) {
		toolBar = new RfeToolBar(cmpServer);
		// The search button opens the criteria dialog, while refresh reruns the last criteria
		// without reopening it.
		toolBar.buttonSearch("", () -> openSearchDialog());
		toolBar.buttonRefresh(() -> initRefresh());
		// The grid exists only after a load, so search text typed before then is not applied here;
		// filter applies the row search text when the grid is built.
		toolBar.addSearchRows(val -> { if (datatable != null) datatable.setSearchRows(val); });
		toolBar.addSearchCols(val -> { if (datatable != null) datatable.setSearchCols(val); });
		toolBar.separator().addStatus(null);
	}
	
	/**
	 * Passes the previous req to the dialog; cancelling keeps the old req and does not refresh.
	 */
	private void openSearchDialog() {
		UserSearchCriteriaDialog dialog = new UserSearchCriteriaDialog(Utils.getMainShell(), req, 
				new UserSearchCriteriaOptions()
					.setLoginHistory(true)
					.setSettingsKey("UserSearchCriteriaLoginHistory")
					.setDialogTitle("Login History Search Criteria")
					.setDialogMessage("Note that Login History shows latest 100K items. If search results count is exact 100K, you might want to refine the search criteria to limit the items."));
		if (!Utils.isOk(dialog.open())) return;
		req = dialog.getRequest();
		initRefresh();
	}
	
	/**
	 * Builds a new grid over the current history; the user columns read the UserRecord that
	 * LoginHistoryService attached to each entry.
	 */
	private void createGrid(Composite parent) {
        DatatableOptions<LoginHistoryEntry> options = new DatatableOptions<>();
        options.setShowFilter(false);
        options.setTableId(getClass().getCanonicalName());
        options.setStatusConsumer(toolBar::setStatus);
        options.setRecordsPlural("Login Entries");
        options.setEmptyInputMessage("No login history for specified criteria");
        
        options.addColumn("Time", DatatableColType.datetime, 200, (LoginHistoryEntry value) -> value.getTime());
        options.addColumn("Name", DatatableColType.text, 150, (LoginHistoryEntry value) -> value.user.getName());
        options.addColumn("Email", DatatableColType.text, 200, (LoginHistoryEntry value) -> value.user.getEmail());
        options.addColumn("Username", DatatableColType.text, 200, (LoginHistoryEntry value) -> value.user.getUsername());
        options.addColumn("Status", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.getStatus());
        options.addColumn("Platform", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.getPlatform());
        options.addColumn("Browser", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.getBrowser());
        options.addColumn("Application", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.getApplication());
        options.addColumn("Application Version", DatatableColType.text, 75, (LoginHistoryEntry value) -> value.getClientVersion());
        options.addColumn("Api Type", DatatableColType.text, 75, (LoginHistoryEntry value) -> value.getApiType());
        options.addColumn("Api Version", DatatableColType.text, 75, (LoginHistoryEntry value) -> value.getApiVerison());
        options.addColumn("Login Url", DatatableColType.text, 200, (LoginHistoryEntry value) -> value.getLoginUrl());
        options.addColumn("City", DatatableColType.text, 125, (LoginHistoryEntry value) -> value.getCity());
        options.addColumn("State", DatatableColType.text, 125, (LoginHistoryEntry value) -> value.getState());
        options.addColumn("Country", DatatableColType.text, 125, (LoginHistoryEntry value) -> value.getCountry());
        options.addColumn("Postal Code", DatatableColType.text, 125, (LoginHistoryEntry value) -> value.getPostalCode());
        options.addColumn("Latitude", DatatableColType.text, 125, (LoginHistoryEntry value) -> value.getLat());
        options.addColumn("Longitude", DatatableColType.text, 125, (LoginHistoryEntry value) -> value.getLon());
        options.addColumn("Community", DatatableColType.text, 75, (LoginHistoryEntry value) -> value.getCommunity());
        options.addColumn("TLS Protocol", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.getTlsProtocol());
        options.addColumn("TLS Cipher", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.getTlsCipher());
        
        // Add Other columns
        options.addColumn("Active", DatatableColType.boolean_, 50, (LoginHistoryEntry value) -> value.user.getActive());
        options.addColumn("Title", DatatableColType.text, 250, (LoginHistoryEntry value) -> value.user.getTitle());
        options.addColumn("Department", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.user.getDepartment());
        options.addColumn("Division", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.user.getDivision());
        options.addColumn("Profile", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.user.getProfileName());
        options.addColumn("Role", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.user.getRoleName());
        options.addColumn("Usertype", DatatableColType.text, 200, (LoginHistoryEntry value) -> value.user.getUserType());
        options.addColumn("License", DatatableColType.text, 200, (LoginHistoryEntry value) -> value.user.getLicense());
        options.addColumn("Manager", DatatableColType.text, 200, (LoginHistoryEntry value) -> value.user.getManagerName());
        options.addColumn("Employee Number", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.user.getEmployeeNumber());
        options.addColumn("Company", DatatableColType.text, 100, (LoginHistoryEntry value) -> value.user.getCompany());
        options.addColumn("Last Login Date", DatatableColType.datetime, 100, (LoginHistoryEntry value) -> value.user.getLastlogindate());
        
        datatable = new DatatableGrid<>(parent, options);

        // Setting the input and then calling filter applies the toolbar's row search to the new
        // rows.
        datatable.setInput(history);
        filter();
    }
	
	

	@Override
	public void init() {
	}

	/**
	 * Both checks report on the toolbar status instead of loading. A start time is required here
	 * even though the service accepts a null one; without it the query would have no lower time
	 * bound.
	 */
	private void initRefresh() {
		if (req == null) {
			toolBar.setStatusError("Please speify search criteria");
			return;
		}
		if (req.timeStart == null) {
			toolBar.setStatusError("Login Time - Start must be specified in search criteria");
			return;
		}
		rwidget.refresh("Refreshing Login History...");
	}
	
	/**
	 * Runs with the progress monitor from RefreshableWidget and only swaps the history reference;
	 * the grid gets the new list when createGrid runs.
	 */
	private void refresh(IProgressMonitor monitor) {
		history = service.getLoginHistory(conn, req, monitor);
	}

	/**
	 * Does nothing before the grid exists; otherwise it applies the toolbar's current row search
	 * text.
	 */
	private void filter() {
		if (datatable == null) return;
		datatable.setSearchRows(toolBar.getSearchQuery());
	}

}
