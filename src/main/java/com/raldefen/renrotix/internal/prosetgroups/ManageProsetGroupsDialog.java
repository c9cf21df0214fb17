/*
 * Dialog that lists one connection's stored groups in a table, with Add, Edit and Delete buttons.
 * The full list of candidate items is loaded once in the constructor from the connection and
 * passed to every edit dialog. Add and Delete go through the shared ProsetService and then reload
 * the table from it. Edit changes the group object in place and only refreshes that row. The
 * table's open handler runs the same path as the Edit button.
 */
package com.raldefen.renrotix.internal.prosetgroups;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageProsetGroupsDialog extends RfeTitleAreaDialog {

	private Datatable<ProsetGroup> datatable;
	private Connection conn;
	/**
	 * Starts empty but is replaced in the constructor, before any dialog area exists.
	 */
	private List<Proset> allProsetItems = new ArrayList<>();
	/**
	 * The shared singleton; createDialogArea uses ProsetService.INSTANCE directly, which is the
	 * same object.
	 */
	private ProsetService service = ProsetService.INSTANCE;

	public ManageProsetGroupsDialog(Shell parentShell, Connection conn) {
		super(parentShell, "ManageMetadataListFiltersDialog", true);
		this.conn = conn;
		setHelpAvailable(false);
		// Loaded once up front so that every add and edit reuses the same item list.
		initAllProsetItems(conn);
	}

	private void initAllProsetItems(Connection conn) {
		allProsetItems = conn.getProsetHandler().getProsets();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Manage Profile/Permission Set Groups");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Three columns let the table span the full width while the three buttons sit in one row
		// beneath it.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		DatatableOptions<ProsetGroup> options = new DatatableOptions<>();
		options.setTableId(getClass().getCanonicalName());
		options.setOpenHandler(item -> edit());
		options.addColumn("Name", DatatableColType.text, 275, value -> value.getName());
		// Shows how many items the group holds, taken from the size of getItems().
		options.addColumn("# of Profiles/Permsets", DatatableColType.text, 275,
				value -> value.getItems().size());

		datatable = new Datatable<>(container, options);
		datatable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		Button btnAddNew = new Button(container, SWT.NONE);
		btnAddNew.setText("Add");
		btnAddNew.addSelectionListener(Utils.newSelectionAdapter(e -> add()));

		Button btnEdit = new Button(container, SWT.NONE);
		btnEdit.setText("Edit");
		btnEdit.addSelectionListener(Utils.newSelectionAdapter(e -> edit()));

		Button btnDelete = new Button(container, SWT.NONE);
		btnDelete.setText("Delete");
		btnDelete.addSelectionListener(Utils.newSelectionAdapter(e -> delete()));

		// Only groups whose connection id matches this connection, ignoring case, are shown,
		// sorted by name.
		datatable.setInput(ProsetService.INSTANCE.getProsetGroups(conn.getId()));

		return area;
	}

	private void edit() {
		// With nothing selected the button does nothing.
		if (datatable.getSelections().isEmpty())
			return;
		// Only one group is edited, the one getSelection returns.
		ProsetGroup group = datatable.getSelection();
		EditProsetGroupDialog dialog = new EditProsetGroupDialog(Utils.getMainShell(), group,
				allProsetItems);
		if (!Utils.isOk(dialog.open()))
			return;
		// The edit dialog wrote into this group directly, so refreshing the row is enough; no
		// service save happens here, so the edit is persisted by a later save such as preShutdown.
		datatable.refresh(group);
	}

	private void delete() {
		if (datatable.getSelections().isEmpty())
			return;
		// The prompt includes the count; with 3 rows selected it asks about "selected 3 groups".
		if (!Utils.openQuestion("Delete Groups",
				"Are you sure you want to delete selected " + datatable.getSelections().size()
						+ " groups?"))
			return;
		// The service's list remove does not save; the table is then reloaded from the service's
		// in-memory set.
		this.service.remove(datatable.getSelections());
		datatable.setInput(service.getProsetGroups(conn.getId()));
	}

	private void add() {
		EditProsetGroupDialog dialog = new EditProsetGroupDialog(Utils.getMainShell(), null,
				allProsetItems);
		if (!Utils.isOk(dialog.open()))
			return;
		ProsetGroup group = dialog.getGroup();
		// The edit dialog never sets a connection id, so it is stamped here; without it
		// getProsetGroups could not match the new group to this connection.
		group.setConnectionId(conn.getId());
		// add saves the workspace file immediately.
		service.add(group);
		datatable.setInput(service.getProsetGroups(conn.getId()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

}
