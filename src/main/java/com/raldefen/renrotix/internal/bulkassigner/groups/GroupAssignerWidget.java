/*
 * Builds the group assigner screen: a toolbar over a content area that shows instructions until
 * data is fetched and the assignment grid afterwards. Refresh loads groups and assignments for the
 * users given through setUsers, using a progress monitor. Back on the UI thread it builds one data
 * model, which the row, column and data providers of a new grid share. Toolbar actions edit the
 * model through the grid selection. Save sends the model's pending changes in a job and then makes
 * the saved state the new baseline. The datagrid field stays null until a grid is built, and edit,
 * filter and save actions do nothing until then.
 */
package com.raldefen.renrotix.internal.bulkassigner.groups;

import com.raldefen.renrotix.internal.bulkassigner.groups.model.GroupAssignment;
import com.raldefen.renrotix.internal.bulkassigner.groups.model.GroupAssignmentInfo;
import com.raldefen.renrotix.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.renrotix.internal.common.ErrorText;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.datagrid.Datagrid;
import com.raldefen.renrotix.internal.common.datagrid.DatagridOptions;
import com.raldefen.renrotix.internal.common.datagrid.DatagridSelection;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.compareusers.CompareUsersEntityType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.GroupsHandler;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.usersmgmt.UserFilters;
import com.raldefen.renrotix.internal.utils.ErrorInfo;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.ExecutingWidget;
import com.raldefen.renrotix.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GroupAssignerWidget extends RfeMarginComposite {
	private Connection conn;
	private GroupsHandler groupsHandler;
	private Composite comp;
	private GroupAssignerRowProvider rowProvider;
	private GroupAssignerColumnProvider colProvider;
	private GroupAssignerDataProvider dataProvider;
	private Datagrid datagrid;
	private GroupAssignerDataModel model;
	private ExecutingWidget executingWidget;
	private RfeToolBar tb;
	private UserFilters userFilters = new UserFilters();
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private CompareUsersEntityType type;
	
	public GroupAssignerWidget(CompareUsersEntityType type, Composite parent, Connection conn) {
		super(parent, SWT.NONE);
		this.type = type;
		this.conn  = conn;
		groupsHandler = conn.getGroupsHandler();

		// Without this edition feature only an error text is shown, and the toolbar and content
		// area are never created.
		if (!LicenseLimits.instance.isMetadataEditorsEnabled()) {
			new ErrorText(this, type.getLabel() + " assigner is not available in this edition");
			return;
		}

		createToolBar();
		comp = new RfeFillingComposite(this, SWT.NONE);
		createInitialText();
	}

	private void createInitialText() {
		LongText text = new LongText(comp, true, true, false);
		text.setText("Click Refresh icon to fetch Users and current " + type.getLabel() + " assignments. "
				+ "Once refreshed, you can make changes and click Save button to persist changes.");
	}
	
	private void createToolBar() {
		tb = new RfeToolBar(this);

		tb.buttonRefresh(() -> refresh());
		tb.separator();
		// The users search stores its text in the shared filter object, so createGrid reapplies it
		// after each refresh.
		tb.addSearch("users", "Filter Users", "Searches for users and shows the matching users", 
				val -> {
					userFilters.setQuery(val);
					filterUsers(userFilters);
				});
		
		tb.addSearch("groups", "Filter Groups/Queues", "", this::filterGroups);
		tb.separator();
		tb.button("access_none4.png", "Unassigns the group memberships in selected cells", this::markUnassigned);
		tb.button("icons2/idle.png", "Assigns the group memberships in selected cells", this::markAssigned);
		tb.button("undo.png", "Undos the group memberships changes in selected cells", this::resetChanges);
		tb.separator();
		tb.buttonSave(this::saveChanges);
		tb.separator();
		tb.addStatus();
	}

	public void refresh() {
		// Refreshing rebuilds the model, so this confirmation stands between the user and the loss
		// of unsaved edits.
		if (model != null && model.anyUpdated()) {
			if (!Utils.openQuestion("Changes Pending", "There are some changes which are not saved yet. "
					+ "Are you sure you want to discard those changes and Refresh?"))
				return;
		}
		// Users must be supplied through setUsers first, and the fetch covers only those users.
		if (selectedUsers.isEmpty()) {
			tb.setStatusError("Please select one or more users from 'Select Users' button above and try again.");
			return;
		}
		tb.setStatus("Fetching current assignments...");
		// Old content is removed and datagrid is cleared, so edit and filter actions do nothing
		// while the fetch runs.
		Utils.disposeChildren(comp);
		datagrid = null;
		Utils.runInExecutingWidget(comp, "Fetching current Group assignments...", (monitor) -> {
			try {
				GroupAssignmentInfo info = groupsHandler.getGroupAssignments(type, selectedUsers, monitor);
				// The grid is built through syncExec because SWT widgets may only be touched on
				// the UI thread.
				Utils.syncExec(() ->  createGrid(info));
			} catch (Exception e) {
				ErrorInfo info = Utils.processException(null, e);
				Utils.syncExec(() -> {
					// A null error info brings back the instructions text instead of an error
					// message.
					if (info != null) {
						new ErrorText(comp, info.getMessage());
					} else {
						createInitialText();
					}
				});
			}
		});
	}

	private void createGrid(GroupAssignmentInfo assignmentInfo) {
		model = new GroupAssignerDataModel(selectedUsers, assignmentInfo.getGroups(), assignmentInfo.getAssignments());
		// The current search texts are applied to the new model before the grid reads it, so the
		// filters shown in the toolbar stay in effect.
		model.filterUsers(userFilters);
		model.filterGroups(tb.getSearchQuery("groups"));
		updateStatus();
		rowProvider = new GroupAssignerRowProvider(model);
		colProvider = new GroupAssignerColumnProvider(model);
		dataProvider = new GroupAssignerDataProvider(model);
		DatagridOptions options = new DatagridOptions()
				.setExportRowHeaderColumnName("User")
				.setRowProvider(rowProvider)
				.setColumnProvider(colProvider)
				.setDataProvider(dataProvider)
				.setDefaultColumnHeaderHeight(40)
				.setDefaultDataRowHeight(Preferences.getDataGridRowHeight2());
		options.setMenuProvider((menuReq) -> {
			// The View Errors item appears only when the clicked cell holds save errors.
			if (model.hasErrors(menuReq.getAnchorColumn(), menuReq.getAnchorRow())) {
				menuReq.getMenuManager()
				.add(Utils.newAction("View Errors", () -> Utils.showError("Save Errors",
						model.getErrors(menuReq.getAnchorColumn(), menuReq.getAnchorRow()).toString())));
			}
		});
		datagrid = new Datagrid(comp, options);
		dataProvider.setDatagrid(datagrid);
	}

	private void updateStatus() {
		tb.setStatus("Fetched " + model.getUsers().size() + " Users, " + model.getGroups().size() 
		+ " " + type.getLabel());
	}
	
	public void markAssigned() {
		setSelectionAccess(AssignType.assigned);
	}
	
	public void markUnassigned() {
		setSelectionAccess(AssignType.unassigned);
	}

	private void setSelectionAccess(AssignType type) {
		// Edits are ignored before a grid exists and while the save overlay is still present.
		if (datagrid == null || !Utils.isDisposed(executingWidget))
			return; 
		DatagridSelection selection = datagrid.getSelection();
		// Every selected column is paired with every selected row, so 2 selected groups and 3
		// selected users set 6 cells. The indexes refer to the filtered lists.
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.setAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), type);
			}
		}
		// The redraw picks up the new state labels and the pending-change highlight.
		datagrid.redraw();
	}

	public void resetChanges() {
		// The guards match those for edits: with no grid, or while a save still shows its overlay,
		// nothing is reset.
		if (Utils.isDisposed(datagrid) || !Utils.isDisposed(executingWidget)) {
			return;
		}
		DatagridSelection selection = datagrid.getSelection();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		datagrid.redraw();
	}

	public void saveChanges() {
		if (datagrid == null)
			return;

		// The list of changes is fixed here. Cells cannot be changed while the save runs.
		List<GroupAssignment> updated = model.getUpdated();
		if (updated.isEmpty()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if (!Utils.openQuestion("Save Changes", 
				"Are you sure you want to save " + updated.size() + " assignment changes to Salesforce?"))
			return;

		// The overlay also blocks cell edits and resets until it is disposed.
		executingWidget = new ExecutingWidget(comp, "Saving Changes...", null);
		comp.layout();

		conn.runInJob("Saving assignment changes...", (monitor) -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// Old errors are cleared first, so after the save only errors from this attempt
				// remain.
				model.clearErrors();
				groupsHandler.saveGroupAssignments(updated, monitor);
				Utils.syncExec(() -> {
					// Assignments saved without errors become the new baseline. Failed ones stay
					// pending and are shown in red after the refresh.
					model.clearUpdateFlags();
					Utils.dispose(executingWidget);
					comp.layout();
					datagrid.refresh();
					if (model.hasAnyErrors()) {
						Utils.showError("Error Saving Changes", 
								"There were errors saving the assignment changes. "
								+ "Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception e) {
				// On failure only the overlay is removed. The model is untouched, so every change
				// stays pending and can be saved again.
				Utils.handleException(e);
				Utils.syncExec(() -> {
					Utils.dispose(executingWidget);
					comp.layout();
				});
			}
		});
	}
	
	public void filterUsers(UserFilters userFilters) {
		// Before the first refresh there is no grid, and the filter takes effect when createGrid
		// applies it.
		if (datagrid == null)
			return;
		model.filterUsers(userFilters);
		datagrid.refresh();
	}
	
	public void filterGroups(String query) {
		if (datagrid == null)
			return;
		model.filterGroups(query);
		datagrid.refresh();
	}

	public void setUsers(List<UserRecord> selectedUsers) {
		// The new list is used on the next refresh; an existing grid keeps its users until then.
		this.selectedUsers = selectedUsers;
	}
	
}
