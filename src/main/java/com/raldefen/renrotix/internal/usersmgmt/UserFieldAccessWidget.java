/*
 * Lists field-level access for the model's users over a chosen set of objects. Objects come from
 * the toolbar picker or from init, and either path calls refresh. Refresh runs
 * UserService.getFieldAccess in a background job, shows an executing widget meanwhile and
 * reapplies the toolbar search on the UI thread. The refreshing flag allows one load at a time, so
 * new selections and refresh clicks are ignored while a load runs.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatable.HAlign;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.common.widgets.objectpicker.ObjectPickerOptions2;
import com.raldefen.renrotix.internal.compareprosets.objects.ObjectSecurityUtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.sobject.Component;
import com.raldefen.renrotix.internal.usersmgmt.model.UserFieldAccess;
import com.raldefen.renrotix.internal.usersmgmt.model.UserFieldAccessEntry;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class UserFieldAccessWidget extends Composite {
	private UserService service;
	private DatatableGrid<UserFieldAccess> datatable;
	private ExecutingWidget exeWidget;
	private Connection conn;
	/**
	 * True while a load job runs; it is cleared in the job's finally block whether the load
	 * succeeds or fails.
	 */
	private boolean refreshing;
	private RfeToolBar tb;
	/**
	 * Starts empty, so refresh does nothing until objects are chosen.
	 */
	private List<SobjectSummary> objects = new ArrayList<>();
	private UsersModel usersModel;

	public UserFieldAccessWidget(Composite parent, Connection conn, UsersModel usersModel) {
		super(parent, SWT.NONE);
		this.conn = conn;
		this.usersModel = usersModel;
		service = conn.getUsersHandler();

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The toolbar comes before the grid because the grid's status consumer writes to tb.
		createToolBar(this);
		createGrid();
	}

	private void createGrid() {
		DatatableOptions<UserFieldAccess> options = new DatatableOptions<UserFieldAccess>();
		options.setDefaultRowHeight(50);
		options.setShowFilter(false);
		options.setTableId(this.getClass().getCanonicalName());
		// Adds the object count to every status message, so with three objects selected the status
		// ends with ' from 3 Objects'.
		options.setStatusConsumer(status -> tb.setStatus(status + " from " + objects.size() + " Objects"));

		DatagridOptions goptions = new DatagridOptions()
				.setEditable(false)
				.setCellPainters(Dtils.mapOf("OBJECT_SECURITY_IMAGE", ObjectSecurityUtils.createObjectAccessPainter()));
		options.setGridOptions(goptions);

		// Looks up the user in the model by id to show the name.
		options.addColumn("User", DatatableColType.text, 250, value -> usersModel.getUser(value.getUserId()).getName());
		options.addColumn("Object", DatatableColType.text, 200, this::getObjectText);
		options.addColumn("Field", DatatableColType.text, 200, this::getFieldText);

		DatatableCol<UserFieldAccess> accessColumn = options.addColumn("Access", DatatableColType.text, 100, value -> value.getSobjectName());
		accessColumn.setHalign(HAlign.center);
		// Edit wins over read: an entry with both flags gets ACCESS_WRITE, and one with neither
		// gets ACCESS_NONE.
		accessColumn.setConfigLabelsProvider(value -> {
			UserFieldAccessEntry access = value.getEffectiveAccess();
			if (access.isEdit()) return Dtils.listOf("ACCESS_WRITE");
			if (access.isRead()) return Dtils.listOf("ACCESS_READ");
			return Dtils.listOf("ACCESS_NONE");
		});

		options.addColumn("Source", DatatableColType.text, 400, value -> {
			// Finds the user's profile in the connection's profile map by profile id and lets the
			// record format its permission sources with it.
			return value.getProsetsString(conn.getProsetHandler().getProfilesMap().get(usersModel.getUser(value.getUserId()).getProfileId()));
		});

		datatable = new DatatableGrid<>(this, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
	}

	private String getObjectText(UserFieldAccess value) {
		// Gives 'Label (Name)', or just the name when the label is blank.
		if (Dtils.isBlank(value.getSobjectLabel()))
			return value.getSobjectName();
		else
			return value.getSobjectLabel() + " (" + value.getSobjectName() + ")";
	}


	/**
	 * Uses the same label-with-name format as getObjectText, applied to the field.
	 */
	private String getFieldText(UserFieldAccess value) {
		if (Dtils.isBlank(value.getFieldLabel()))
			return value.getFieldName();
		else
			return value.getFieldLabel() + " (" + value.getFieldName() + ")";
	}

	private void createToolBar(Composite cmpServer) {
		tb = new RfeToolBar(cmpServer);
		tb.menuSelectObjects(() -> conn, new ObjectPickerOptions2(), () -> objects, sels -> selectObjects(sels));
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		tb.addSearch("default", "Search", "Search for entries", e -> filter());
		tb.separator();
		tb.addStatus("Select the Objects to view the details");
	}

	private void selectObjects(List<SobjectSummary> sels) {
		// While a load is running, the picker's choice is dropped entirely, not queued.
		if (refreshing) return;
		objects = sels;
		refresh(false);
	}

	public void init(List<String> sobjs) {
		// A null or empty list leaves the current objects as they are and loads nothing.
		if (sobjs == null || sobjs.isEmpty())
			return;

		// Names are turned into summaries through the connection before loading.
		objects = sobjs.stream().map(s -> conn.getSobjectSummary(s)).collect(Collectors.toList());
		refresh(false);
	}

	private void refresh(boolean userInit) {
		// An empty object list means there is nothing to fetch, and a load already running blocks
		// a second one.
		if (refreshing || objects.isEmpty())
			return;

		refreshing = true;
		createExecutingWidget("Initializing Field Access...");
		conn.runInJob("Initializing Field Access...", monitor -> {
			try {
				// Fetches access for every user id in the model across the names of the selected
				// objects; this runs on the job thread, so filtering is passed to the UI thread.
				datatable.setInput(service.getFieldAccess(usersModel.getUserIds(), Dtils.mapValues(objects, Component::getName), usersModel));
				Utils.syncExec(this::filter);
			} catch (Exception ex) {
				Utils.handleException(ex);
				// On failure the status is cleared on the UI thread and the grid input is not
				// replaced.
				Utils.syncExec(() -> tb.setStatus(""));
				return;
			} finally {
				// The finally block runs even after the return above, so the flag is reset and the
				// executing widget removed in both cases.
				refreshing = false;
				disposeExecutingWidget();
			}
		});
	}

	private void filter() {
		datatable.setSearchRows(tb.getSearchQuery());
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	private void disposeExecutingWidget() {
		Utils.dispose(exeWidget);
		// Layout goes through syncExec because this method is also called from the job thread.
		Utils.syncExec(this::layout);
	}

	private void createExecutingWidget(String status) {
		// Any earlier executing widget is removed first, so only one is shown at a time.
		disposeExecutingWidget();
		tb.setStatus(status);
		exeWidget = new ExecutingWidget(this, status, null);
		layout();
	}
}
