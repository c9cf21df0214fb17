/*
 * Tab composite listing each user's system permissions with a true or false effective value and
 * its source. init loads once through a connection job that calls service.getPermissionsAccess.
 * The job then reapplies the toolbar search on the UI thread and removes the busy indicator. The
 * refreshing flag ignores refresh requests while a load is running.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.HAlign;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.usersmgmt.model.UserPermissionAccess;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class UserPermissionAccessWidget extends Composite implements Initable {

	private UserService service;
	private DatatableGrid<UserPermissionAccess> datatable;
	private ExecutingWidget exeWidget;
	private boolean initDone;
	private Connection conn;
	private boolean refreshing;
	private RfeToolBar tb;
	private UsersModel usersModel;

	public UserPermissionAccessWidget(Composite parent, Connection conn, UsersModel usersModel) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.usersModel = usersModel;
		this.service = conn.getUsersHandler();
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		createToolBar(this);
		// The toolbar must exist first, because createGrid binds its status consumer.
		createGrid();
	}

	private void createGrid() {
		DatatableOptions<UserPermissionAccess> options = new DatatableOptions<>();
		options.setDefaultRowHeight(50);
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName()).setStatusConsumer(tb::setStatus);
		DatagridOptions goptions = new DatagridOptions();
		options.setGridOptions(goptions);
		
		// The user name comes from usersModel by the row's user id.
		options.addColumn("User", DatatableColType.text, 200, value -> usersModel.getUser(value.getUserId()).getName());
		options.addColumn("Permission", DatatableColType.text, 300, value -> value.getPermissionLabel());
		// The cell text is the effective access. RENROTIX_ACTIVE or RENROTIX_INACTIVE marks
		// whether the access is effective.
		DatatableCol<UserPermissionAccess> col = options.addColumn("Access", DatatableColType.text, 100, value -> String.valueOf(value.getEffectiveAccess()));
		col.setHalign(HAlign.center);
		col.setConfigLabelsProvider(value -> {
			List<String> labels = new ArrayList<>();
			if (value.getEffectiveAccess()) {
				labels.add("RENROTIX_ACTIVE");
			} else {
				labels.add("RENROTIX_INACTIVE");
			}
			return labels;
		});
		// The source text combines the row's prosets with the user's profile, found through the
		// profile map.
		options.addColumn("Source", DatatableColType.text, 400, value -> value.getProsetsString(conn.getProsetHandler().getProfilesMap().get(usersModel.getUser(value.getUserId()).getProfileId())));
		datatable = new DatatableGrid<UserPermissionAccess>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}

	private void createToolBar(Composite cmpServer) {
		tb = new RfeToolBar(cmpServer);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.addSearch("default", "Search", "Search for entries", e -> filter());
		tb.separator();
		tb.addStatus(null);
	}

	@Override
	public void init() {
		// Calls before the grid exists are ignored, and only the first later call loads data.
		if (datatable == null) { 
			return;
		}
		if (!initDone) {
			initDone = true;
			refresh(false);
		}
	}

	private void refresh(boolean userInit) {
		// The flag is reset in finally, so an exception in the job still allows the next refresh.
		if (refreshing) {
			return;
		}
		refreshing = true;
		createExecutingWidget("Initializing System Permisson Details...");
		conn.runInJob("Initializing System Permisson Details...", monitor -> {
			try {
				datatable.setInput(service.getPermissionsAccess(usersModel.getUserIds(), usersModel));
				// Reapplying the current search on the UI thread keeps the toolbar query in effect
				// after new input.
				Utils.syncExec(() -> filter());
			} catch(Exception e) {
				Utils.handleException(e);
				// After a failure, the status is cleared so the loading message does not stay.
				Utils.syncExec(() -> tb.setStatus(""));
			} finally {
				refreshing = false;
				disposeExecutingWidget();
			}
		});
	}

	private void filter() {
		datatable.setSearchRows(tb.getSearchQuery());
	}

	/**
	 * The empty override lifts SWT's restriction on subclassing its widgets.
	 */
	protected void checkSubclass() {
	}

	private void disposeExecutingWidget() {
		Utils.dispose(exeWidget);
		Utils.syncExec(this::layout);
	}

	private void createExecutingWidget(String status) {
		// The previous indicator is disposed first, so repeated calls never stack indicators.
		disposeExecutingWidget();
		tb.setStatus(status);
		this.exeWidget = new ExecutingWidget(this, status, null);
		layout();
	}

}
