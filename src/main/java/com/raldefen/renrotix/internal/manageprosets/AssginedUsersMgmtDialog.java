/*
 * Loads the users assigned to a profile or permission set through the proset's connection handler
 * and shows them in a paginated, searchable grid. createDialogArea builds the filling composite,
 * the toolbar and then the grid, and starts a background fetch. Results come back on the UI thread
 * through Utils.syncExec into setInput, which also keeps the list in the users field. Unassigning
 * users works from that cached list, dropping the removed ids locally instead of fetching again.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.datatablegrid.DatatableGrid;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.utils.Refresher;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AssginedUsersMgmtDialog extends RfeTitleAreaDialog {
	
	private RfeFillingComposite comp;
	private RfeToolBar tb;
	private Proset proset;
	private Refresher refresher = new Refresher();
	private DatatableGrid<UserRecord> grid;
	/**
	 * Holds the last list passed to setInput; unassignUsers filters it, so it must be set before
	 * that runs.
	 */
	private List<UserRecord> users;
	
	public AssginedUsersMgmtDialog(Shell parentShell, Proset proset) {
		super(parentShell, AssginedUsersMgmtDialog.class.getSimpleName(), true);
		this.proset = proset;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		this.setTitle("Assigned Users - " + proset.getType().getUILabel() + ": " + proset.getLabel());
		this.setMessage("Below are the assigned users for selected Profile/Permset. If is Permset, you can remove or add new Users");
		
		comp = new RfeFillingComposite(area);
		
		// The toolbar has to exist before createGrid, because tb::setStatus is bound when the
		// options are built and would fail on a null tb; the toolbar's search callback reaches
		// grid only when it fires.
		createToolbar();
		createGrid();
		
		// The first load passes forceRefresh as false; only the toolbar's refresh button passes
		// true.
		refresh(false);
		
		return area;
	}

	private void createGrid() {
		DatatableOptions<UserRecord> options = new DatatableOptions<>();
		options.setShowFilter(false);
		options.setPaginated(true);
		options.setTableId(this.getClass().getCanonicalName());
		options.setStatusConsumer(tb::setStatus);
		options.setMenuHandler(this::addMenuItems);
		options.setRecordsPlural("Users");
		
		options.addColumn("Name", DatatableColType.text, 300, value -> value.getName(), val -> UIResources.getImage("user.png"));
		options.addColumn("Username", DatatableColType.text, 300, value -> value.getUsername());
		options.addColumn("Email", DatatableColType.text, 300, value -> value.getEmail());

		options.addColumn("Active", DatatableColType.boolean_, 50, value -> value.getActive());
		options.addColumn("Profile", DatatableColType.text, 100, value -> value.getProfileName());
		options.addColumn("Role", DatatableColType.text, 100, value -> value.getRoleName());
		
		options.addColumn("Usertype", DatatableColType.text, 100, value -> value.getUserType());
		options.addColumn("Title", DatatableColType.text, 100, value -> value.getTitle());
		options.addColumn("Department", DatatableColType.text, 100, value -> value.getDepartment());
		options.addColumn("Division", DatatableColType.text, 100, value -> value.getDivision());

		options.addColumn("License", DatatableColType.text, 100, value -> value.getLicense());
		options.addColumn("Manager", DatatableColType.text, 200, value -> value.getManagerName());
		options.addColumn("Last Login", DatatableColType.text, 200, value -> value.getLastlogindate());

		options.addColumn("Id", DatatableColType.text, 300, value -> value.getId());

		grid = new DatatableGrid<>(comp, options);
		grid.setFocus();
	}

	private void addMenuItems(RfeMenuManager mgr) {
		if (proset.isPermset()) {
			grid.isSelected();
		}
	}

	private void createToolbar() {
		tb = new RfeToolBar(comp);
		
		tb.buttonRefresh(() -> refresh(true));
		tb.separator();
		
		tb.addSearchRows(val -> search(val));
		proset.isPermset();
		tb.separator();
		tb.addStatus();
	}

	/**
	 * Asks for confirmation with the selection count, so three selected rows give "remove 3
	 * users", and returns if the user declines.
	 */
	private void unassignUsers() {
		if (!Utils.openQuestion("Remove Users from Permset?",
				"Are you sure you want to remove " + grid.getSelections().size() + " users from Permset " 
						+ proset.getLabel() + "?")) {
			return;
		}
		
		// Ids are collected on the UI thread before the background task starts, so the task never
		// reads the grid selection.
		List<String> userIds = grid.getSelections().stream().map(rec -> rec.getId()).collect(Collectors.toList());
		
		refresher.runInExecutingWidget(comp, "Unassigning selected users", 
				monitor -> {
					proset.getConnection().getProsetHandler().unassignUsers(proset, userIds, monitor);
					// After the handler call, the grid is reset on the UI thread to the cached
					// users minus the removed ids: users A, B, C with B removed leave A and C,
					// with no new fetch.
					Utils.syncExec(() ->  setInput(users.stream().filter(rec -> !userIds.contains(rec.getId())).collect(Collectors.toList())));
				});
	}

	private void assignUsers() {
		
	}

	private void search(String val) {
		grid.setSearchRows(val);
	}
	
	/**
	 * Runs the fetch as a Refresher task tied to comp with a progress label, and hands the fetched
	 * list to setInput through Utils.syncExec because SWT widgets must be updated on the UI
	 * thread.
	 */
	private void refresh(boolean forceRefresh) {
		refresher.runInExecutingWidget(comp, "Fetching assigned users...", 
				monitor -> {
					List<UserRecord> users = proset.getConnection().getProsetHandler().
							getAssignedUsers(proset, forceRefresh, monitor);
					Utils.syncExec(() ->  setInput(users));
				});
	}

	/**
	 * Keeps the cache and the grid in step, since both the fetch and the unassign path pass
	 * through here.
	 */
	private void setInput(List<UserRecord> users) {
		this.users = users;
		grid.setInput(users);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only one button is created, using the OK id with the Close label.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(900, 600);
	}

}
