/*
 * Modal dialog that builds a list of users to compare. The left pane searches Salesforce users on
 * one connection, and the right pane holds the running selection, which can mix connections.
 * Select and Unselect edit selectedUsers and then reset the right pane's input, and getSelection
 * hands that same list back after OK. With singleConn the connection combo is left out and the
 * constructor's conn serves every search; otherwise the combo supplies the connection, and
 * changing it reruns the search.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeLabel;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareusersold.UsersCompareSelectionWidget;
import com.raldefen.renrotix.internal.connection.ComboConns;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GlobalUserPickerDialog extends RfeTitleAreaDialog {
	private UsersCompareSelectionWidget availableWidget;
	private ComboConns cboConns;
	private UsersCompareSelectionWidget selectedWidget;
	/**
	 * The one list that Select, Unselect and OK change. The right pane only ever shows it via
	 * setInput, so every change must be followed by setInput to show up.
	 */
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private Text txtSearchSfdc;
	private RfeToolBar tb;
	private boolean singleConn;
	private Connection conn;

	public GlobalUserPickerDialog(Shell parentShell, Connection conn, boolean singleConn,
			List<UserRecord> selectedUsers) {
		super(parentShell, "GlobalUserPickerDialog", true);
		this.conn = conn;
		this.singleConn = singleConn;
		this.selectedUsers = Dtils.listOf(selectedUsers);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Select Users to be Compared");
		setMessage("Select connection and then select one or more Users");

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new RfeFillingComposite(area);

		RfeSash sash = new RfeSash(container, SWT.HORIZONTAL);
		// selectedWidget is assigned inside createSelectedUsersWidget, so the setInput below must
		// come after both panes are built.
		createAvailableUsersWidget(sash);
		createSelectedUsersWidget(sash);
		sash.setSizes(1, 1);

		selectedWidget.setInput(selectedUsers);

		availableWidget.setFocus();

		return area;
	}

	private void createSelectedUsersWidget(RfeSash parent) {
		Composite comp = new RfeFillingComposite(parent);
		new RfeLabel(comp, "Selected Users",
				"This list shows all currently selected users across connections. Select one or more users and click on Unselect action in toolbar.",
				true);

		tb = new RfeToolBar(comp);
		tb.addSearchRows(val -> selectedWidget.setSearch(val));
		tb.separator();
		tb.buttonUnselect(() -> unselect());
		tb.separator();
		tb.addStatus();

		// Unlike the available pane, no third-argument callback is passed here, and the menu
		// callback offers Unselect only for highlighted rows.
		selectedWidget = new UsersCompareSelectionWidget(comp, tb::setStatus, null, mgr -> addSelectedMenuItems(mgr));
	}

	private void addSelectedMenuItems(RfeMenuManager mgr) {
		if (!selectedWidget.getSelections().isEmpty()) {
			mgr.add("Unselect", () -> unselect());
		}
	}

	private void addAvailableMenuItems(RfeMenuManager mgr) {
		if (!availableWidget.getSelections().isEmpty()) {
			mgr.add("Select", () -> selectUsers());
		}
	}

	/**
	 * List.remove drops the first element equal to each highlighted user; selectUsers never adds
	 * duplicates, so one removal per user clears it.
	 */
	private void unselect() {
		for (UserRecord user : selectedWidget.getSelections()) {
			selectedUsers.remove(user);
		}
		selectedWidget.setInput(selectedUsers);
	}

	private void createAvailableUsersWidget(Composite parent) {
		Composite comp = new RfeFillingComposite(parent);
		new RfeLabel(comp, "Available Users",
				"This list shows all available users from the selected connection. Select one or more users and click on Select action in toolbar.",
				true);

		RfeToolBar tb = new RfeToolBar(comp);

		// cboConns exists only in multi-connection mode; populateUsers and the callback below read
		// it only in that mode.
		if (!singleConn) {
			tb.addControl(cboConns = new ComboConns(tb), 150);
			tb.separator();
		}

		// The field's action runs the server search; the addSearchRows box below only filters rows
		// already shown.
		txtSearchSfdc = tb.addSearch("default", "Search in Sfdc", "Search for Users in Sfdc", null,
				e -> populateUsers());
		tb.buttonSearch("Search for users in Salesforce", () -> populateUsers());
		tb.separator();

		tb.addSearchRows(val -> availableWidget.setSearch(val));
		tb.separator();
		tb.buttonSelect(() -> selectUsers());
		tb.separator();

		tb.addStatus();

		if (!singleConn) {
			// Each connection change reruns the search, which just sets an error message while the
			// search text is blank.
			cboConns.setConnectionChangeCallback(conn -> populateUsers());
		}

		// The third argument runs selectUsers, the same action as the Select button.
		availableWidget = new UsersCompareSelectionWidget(comp, tb::setStatus, sels -> selectUsers(),
				mgr -> addAvailableMenuItems(mgr));
	}

	/**
	 * contains relies on UserRecord equality to skip users already chosen; new ones are appended,
	 * so earlier picks keep their order.
	 */
	private void selectUsers() {
		for (UserRecord user : availableWidget.getSelections()) {
			if (!selectedUsers.contains(user)) {
				selectedUsers.add(user);
			}
		}
		selectedWidget.setInput(selectedUsers);
	}

	private void populateUsers() {
		// In multi-connection mode the connection comes from the combo; the constructor's conn is
		// not used.
		Connection connection = singleConn ? conn : cboConns.getConnection();

		String query = txtSearchSfdc.getText();
		// A blank query stops before any server call and leaves the pane's rows unchanged.
		if (Dtils.isBlank(query)) {
			setErrorMessage("Enter user Salesforce search query and try again");
			return;
		}
		setErrorMessage(null);

		// The search runs under a progress dialog; the results are then read back from the same
		// handler with the same query and sorted by label.
		Utils.runInProgressDialog("Fetching Users...", IProgressMonitor.UNKNOWN,
				monitor -> connection.getUsersHandler().searchUsers(true, query, monitor));

		availableWidget.setInput(
				connection.getUsersHandler().getUsers(query).stream().sorted(TypeUtils.compare(v -> v.getLabel()))
						.collect(Collectors.toList()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 600);
	}

	/**
	 * Returns the live list this dialog edited, not a snapshot.
	 */
	public List<UserRecord> getSelection() {
		return selectedUsers;
	}

	@Override
	protected void okPressed() {
		// Enter in the search box runs the search instead of closing the dialog
		if (txtSearchSfdc.isFocusControl()) {
			populateUsers();
			return;
		}

		// With nothing in the right pane, OK takes the rows highlighted on the left, so a user can
		// pick and press OK without clicking Select. If the right pane has users, highlights on
		// the left are ignored.
		if (selectedUsers.isEmpty()) {
			List<UserRecord> selections = availableWidget.getSelections();
			if (selections.isEmpty()) {
				setErrorMessage("Please select one or more Users and try again");
				return;
			}
			selectedUsers.addAll(selections);
		}

		super.okPressed();
	}

}
