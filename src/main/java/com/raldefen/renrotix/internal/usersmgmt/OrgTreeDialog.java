/*
 * Shows the connection's users as a reporting tree in a read-only table inside a dialog.
 * createDialogArea sets the tree options and columns, fills the table from the users handler's
 * tree, then sets the title and message. The single button closes the dialog.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.UserRecord;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OrgTreeDialog extends RfeTitleAreaDialog {
	private Connection conn;
	private Datatable<UserRecord> datatable;

	public OrgTreeDialog(Shell parentShell, Connection conn) {
		super(parentShell, "OrgTreeDialog", true);
		this.conn = conn;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(Utils.newGridLayout(1, 0, 0));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));


		// Tree mode is on, with children marked as already known and virtual loading turned off;
		// the input below is the whole tree from the users handler.
		DatatableOptions<UserRecord> options = new DatatableOptions<UserRecord>()
				.setTableId(this.getClass().getCanonicalName())
				.setVirtual(false)
				.setTree(true)
				.setChildrenPreKnown(true)
				.setShowFilter(true);

		options.addColumn("Name", DatatableColType.text, 400, value -> value.getName());
		// A zero count becomes null, so a user with no direct reportees shows an empty cell, while
		// a manager with 3 direct reports shows 3.
		options.addColumn("Reportees", DatatableColType.number, 100, value -> value.getChildren().size() == 0 ? null : value.getChildren().size());
		// The same zero-to-null rule applies to the cumulative count taken from the record.
		options.addColumn("Cumulative Reportees", DatatableColType.number, 100, value -> value.getCumulativeReportees() == 0 ? null : value.getCumulativeReportees());
		options.addColumn("Employee Number", DatatableColType.text, 100, value -> value.getEmployeeNumber());
		options.addColumn("Title", DatatableColType.text, 100, value -> value.getTitle());
		options.addColumn("Department", DatatableColType.text, 100, value -> value.getDepartment());
		options.addColumn("Division", DatatableColType.text, 100, value -> value.getDivision());
		options.addColumn("Email", DatatableColType.text, 300, value -> value.getEmail());
		options.addColumn("Active", DatatableColType.text, 100, value -> value.getActive());

		options.addColumn("Usertype", DatatableColType.text, 200, value -> value.getUserType());
		options.addColumn("License", DatatableColType.text, 200, value -> value.getLicense());
		options.addColumn("Last Login Date", DatatableColType.datetime, 100, value -> value.getLastlogindate());
		options.addColumn("Profile", DatatableColType.text, 100, value -> value.getProfileName());
		options.addColumn("Role", DatatableColType.text, 100, value -> value.getRoleName());
		options.addColumn("Created By", DatatableColType.text, 100, value -> value.getCreatedByName());
		options.addColumn("Created Date", DatatableColType.datetime, 100, value -> value.getCreatedDate());
		options.addColumn("Modified By", DatatableColType.text, 100, value -> value.getModifiedByName());
		options.addColumn("Modified Date", DatatableColType.datetime, 100, value -> value.getModifiedDate());

		datatable = new Datatable<>(container, options);
		datatable.setLayoutData(Utils.newGridDataFilling());
		// Rows come from this connection's users tree and are fetched while the dialog area is
		// being built.
		datatable.setInput(conn.getUsersHandler().getUsersTree());
		// This GridData takes the place of the one set two lines above, so the table fills the
		// container in both directions.
		datatable.setLayoutData(new GridData(GridData.FILL_BOTH));

		setTitle("Org Hierarchy - " + conn.getName());
		setMessage("This dialog shows the Organization's reporting hierarchy of all users. The number shown next to name is number of reportees for that user.");

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK id is given the Close label, so the only button closes the dialog through the
		// normal OK path.
		createButton(parent, OK, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 600);
	}
}
