/*
 * Tab composite showing each user's effective object access in a read-only grid, with a toolbar
 * for refresh, search and status. The toolbar is built before the grid because the grid options
 * bind its status consumer. init triggers the first load once; later loads come from the refresh
 * button. A load runs service.getObjectAccess in a connection job, then applies the search on the
 * UI thread. A busy indicator is shown meanwhile, and the refreshing flag stops overlapping loads.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.Initable;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.HAlign;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareprosets.objects.ObjectSecurityUtils;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.usersmgmt.model.UserObjectAccess;
import com.raldefen.renrotix.internal.usersmgmt.model.UserObjectAccessEntry;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class UserObjectAccessWidget extends Composite implements Initable {

	private UserService service;
	private DatatableGrid<UserObjectAccess> datatable;
	private ExecutingWidget exeWidget;
	private boolean initDone;
	private Connection conn;
	private boolean refreshing;
	private RfeToolBar tb;
	/**
	 * Receives the object names of the selected rows from the "Show Field Access" menu action and
	 * must be set before that action runs.
	 */
	private Consumer<List<String>> viewFieldsSelection;
	private UsersModel usersModel;

	public UserObjectAccessWidget(Composite parent, Connection conn, UsersModel usersModel) {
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
		createGrid();
	}
	
	public UserObjectAccessWidget setViewFieldsSelection(Consumer<List<String>> viewFieldsSelection) {
		this.viewFieldsSelection = viewFieldsSelection;
		return this;
	}

	private void createGrid() {
		DatatableOptions<UserObjectAccess> options = new DatatableOptions<>();
		options.setDefaultRowHeight(50);
		options.setShowFilter(false);
		options.setTableId(getClass().getCanonicalName()).setStatusConsumer(tb::setStatus);
		options.setMenuHandler(this::addMenuItems);
		DatagridOptions goptions = new DatagridOptions().setEditable(false)
				.setCellPainters(Dtils.mapOf("OBJECT_SECURITY_IMAGE", ObjectSecurityUtils.createObjectAccessPainter()));
		options.setGridOptions(goptions);
		
		options.addColumn("User", DatatableColType.text, 250, value -> usersModel.getUser(value.getUserId()).getName());
		options.addColumn("Object", DatatableColType.text, 300, this::getObjectText);
		// The cell text is only the object name; the image is driven by the config labels below.
		DatatableCol<UserObjectAccess> col = options.addColumn("Access", DatatableColType.text, 200, value -> value.getSobjectName());
		col.setHalign(HAlign.center);
		col.setConfigLabelsProvider(value -> {
			List<String> labels = new ArrayList<>();
			UserObjectAccessEntry access = value.getEffectiveAccess();
			labels.add("OBJECT_SECURITY_IMAGE");
			// Six labels follow, one per access type, each either the type name or its NO_ form,
			// so the painter sees every flag.
			labels.add(access.isEnabled(ObjectAccessType.create) ? "CREATE" : "NO_CREATE");
			labels.add(access.isEnabled(ObjectAccessType.read) ? "READ" : "NO_READ");
			labels.add(access.isEnabled(ObjectAccessType.update) ? "UPDATE" : "NO_UPDATE");
			labels.add(access.isEnabled(ObjectAccessType.delete) ? "DELETE" : "NO_DELETE");
			labels.add(access.isEnabled(ObjectAccessType.viewall) ? "VIEWALL" : "NO_VIEWALL");
			labels.add(access.isEnabled(ObjectAccessType.modifyall) ? "MODIFYALL" : "NO_MODIFYALL");
			return labels;
		});
		// The source text is built from the row's proset data together with the profile found
		// through the user's profile id.
		options.addColumn("Source", DatatableColType.text, 500, value -> value.getProsetsString(conn.getProsetHandler().getProfilesMap().get(usersModel.getUser(value.getUserId()).getProfileId())));
		datatable = new DatatableGrid<UserObjectAccess>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}

	private void addMenuItems(RfeMenuManager mgr) {
		// With no selection, no items are added to the menu.
		if (datatable.getSelections().isEmpty()) {
			return;
		}
		mgr.add(Utils.newAction("Show Field Access", () -> viewFieldsSelection.accept(datatable.getSelections().stream().map(v -> v.getSobjectName()).collect(Collectors.toList()))));
		// One home page is opened per selected row.
		mgr.add(Utils.newAction("View in Salesforce", () -> datatable.getSelections().forEach(access -> conn.openObjectHomePage(Dtils.listOf(access.getSobjectName())))));
	}

	private String getObjectText(UserObjectAccess value) {
		if (Dtils.isBlank(value.getSobjectLabel())) {
			return value.getSobjectName();
		}
		// A labelled object shows as, for example, "Invoice (Invoice__c)"; without a label only
		// the name is shown.
		return value.getSobjectLabel() + " ("+value.getSobjectName() + ")";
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
		// A call made before the grid exists does nothing; the initDone flag makes later calls
		// no-ops after the first load.
		if (datatable == null) { 
			return;
		}
		if (!initDone) {
			initDone = true;
			refresh(false);
		}
	}

	private void refresh(boolean userInit) {
		// The flag is cleared in finally, so a failed load does not block the next refresh.
		if (refreshing) {
			return;
		}
		refreshing = true;
		createExecutingWidget("Initializing Object Access...");
		conn.runInJob("Initializing Object Access...", monitor -> {
			try {
				// The data is fetched and set inside the job, and only the search filter is
				// reapplied through syncExec on the UI thread.
				datatable.setInput(service.getObjectAccess(usersModel.getUserIds(), usersModel));
				Utils.syncExec(() -> filter());
			} catch(Exception e) {
				Utils.handleException(e);
				// After an error, the status is cleared so the loading text does not remain.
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
	 * SWT's default checkSubclass rejects subclasses of its widgets; this empty override allows
	 * this class.
	 */
	protected void checkSubclass() {
	}

	private void disposeExecutingWidget() {
		Utils.dispose(exeWidget);
		Utils.syncExec(this::layout);
	}

	private void createExecutingWidget(String status) {
		// Any existing indicator is disposed first, so only one is shown at a time.
		disposeExecutingWidget();
		tb.setStatus(status);
		this.exeWidget = new ExecutingWidget(this, status, null);
		layout();
	}

}
