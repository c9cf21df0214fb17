/*
 * Shows setup entity access rows for the users in a UsersModel in a searchable grid, under a
 * toolbar with refresh, search and a status line. The first load is lazy: init starts it once, and
 * refresh fetches the rows through the connection's users handler inside a connection job. While
 * the job runs, an ExecutingWidget is shown, and when the rows arrive the current search is
 * applied through Utils.syncExec. The User and Source cells look up the user and profile through
 * usersModel and the profile map each time they produce a value.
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
import com.raldefen.renrotix.internal.usersmgmt.model.UserSetupEntityAccess;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class UserSetupEntityAccessWidget extends Composite implements Initable {
	private UserService service;
	private DatatableGrid<UserSetupEntityAccess> datatable;
	private ExecutingWidget exeWidget;
	private boolean initDone;
	private Connection conn;
	/**
	 * Stops a second load from starting while one is running; the job clears it in finally, so a
	 * failed load does not block later refreshes.
	 */
	private boolean refreshing;
	private RfeToolBar tb;
	private UsersModel usersModel;

	public UserSetupEntityAccessWidget(Composite parent, Connection conn, UsersModel usersModel) {
		super(parent, SWT.NONE);
		
		this.conn = conn;
		this.usersModel = usersModel;
		
		service = conn.getUsersHandler();
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The toolbar must exist first, because createGrid binds tb::setStatus, and a bound method
		// reference on a null tb throws at once.
		createToolBar(this);
		createGrid();
	}

	private void createGrid() {
		DatatableOptions<UserSetupEntityAccess> options = new DatatableOptions<>();

		options.setDefaultRowHeight(50);
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName())
		.setStatusConsumer(tb::setStatus);
		
		options.addColumn("User", DatatableColType.text, 250, d -> usersModel.getUser(d.getUserId()).getName());
		options.addColumn("Type", DatatableColType.text, 150, d -> d.getEntity().getType().getLabel());
		options.addColumn("Namespace", DatatableColType.text, 100, d -> d.getEntity().getNamespace());
		options.addColumn("Name", DatatableColType.text, 300, d -> d.getEntity().getName());
		options.addColumn("Label", DatatableColType.text, 150, d -> d.getEntity().getLabel());
		// The cell's styling comes from config labels: RENROTIX_ACTIVE when effective access is
		// true, otherwise RENROTIX_INACTIVE.
		DatatableCol<UserSetupEntityAccess> accessColumn = options.addColumn("Access", DatatableColType.text, 100, d -> String.valueOf(d.getEffectiveAccess()));
		accessColumn.setHalign(HAlign.center);
		// Gives every row exactly one label, so each Access cell has one of the two styles.
		accessColumn.setConfigLabelsProvider(u -> {
			List<String> labels = new ArrayList<>();
			if(u.getEffectiveAccess()) labels.add("RENROTIX_ACTIVE");
			else labels.add("RENROTIX_INACTIVE");
			return labels;
		});
		// Resolves the row's user, then that user's profile id, then the profile object from the
		// profile handler's map, and passes that profile to getProsetsString.
		options.addColumn("Source", DatatableColType.text, 100, d -> d.getProsetsString(conn.getProsetHandler().getProfilesMap().get(usersModel.getUser(d.getUserId()).getProfileId())));
		
		DatagridOptions goptions = new DatagridOptions();
		options.setGridOptions(goptions);
		
		datatable = new DatatableGrid<>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}

	private void createToolBar(Composite cmpServer) {
		tb = new RfeToolBar(cmpServer);
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.addSearch("default", "Search", "Search for entries", e -> filter());
		tb.separator();
		tb.addStatus();
	}

	@Override
	public void init() {
		// Does nothing until the grid exists; initDone is set before refresh, so later init calls
		// are ignored.
		if(datatable == null) return;
		
		if(!initDone) {
			initDone = true;
			refresh(false);
		}
	}
	
	private void refresh(boolean userInit) {
		if(refreshing)
			return;
		refreshing = true;
		
		String status = "Initializing Setup Entity Access...";
		createExecutingWidget(status);
		
		conn.runInJob(status, monitor -> {
			try {
				// Replaces the grid's rows with the result for all user ids in the model, passing
				// the job's monitor, then applies the search on the UI thread.
				datatable.setInput(service.getSetupEntityAccess(usersModel.getUserIds(), usersModel, monitor));
				Utils.syncExec(this::filter);
			} catch (Exception e) {
				Utils.handleException(e);
				
				// Clears the "Initializing" text from the status line so it does not stay after a
				// failure.
				Utils.syncExec(() -> tb.setStatus(""));
			} finally {
				refreshing = false;
				disposeExecutingWidget();
			}
		});
	}

	private void filter() {
		// Applies the toolbar's current query; it runs after every load and on every search
		// action.
		datatable.setSearchRows(tb.getSearchQuery());
	}


	// Allow subclassing this SWT widget
	protected void checkSubclass() {		
	}
	
	private void disposeExecutingWidget() {
		Utils.dispose(exeWidget);
		// The layout goes through syncExec because this also runs from the job's finally block.
		Utils.syncExec(this::layout);
	}
	
	private void createExecutingWidget(String status) {
		// Any previous busy indicator is removed first, so only one is shown at a time.
		disposeExecutingWidget();
		
		tb.setStatus(status);
		exeWidget = new ExecutingWidget(this, status, null);
		layout();
	}
}
