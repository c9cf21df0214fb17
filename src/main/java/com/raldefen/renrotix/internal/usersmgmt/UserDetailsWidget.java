/*
 * Builds a three-tab view for the given users: a form-style grid of their full User records, plus
 * login history and setup audit history widgets. The constructor creates the tabs and builds a
 * query over the User object for the model's user ids. It runs that query inside a progress
 * dialog, puts the rows into the details grid and then selects that tab.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.reports.loginhistory.LoginHistoryWidget;
import com.raldefen.renrotix.internal.reports.setupaudithistory.SetupAuditHistoryWidget;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.soqlresult.SoqlDatagrid;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class UserDetailsWidget extends RfeMarginComposite {
	private UsersModel usersModel;
	private Connection conn;

	public UserDetailsWidget(Composite parent, Connection conn, UsersModel usersModel) {
		super(parent, SWT.NONE);

		this.conn = conn;
		this.usersModel = usersModel;

		Composite container = this;
		RfeTabFolder tabFolder = new RfeTabFolder(container);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		SoqlDatagrid grid = new SoqlDatagrid(tabFolder, null, true);
		grid.setFormView(true);
		grid.setSaveViewToggleState(false);
		tabFolder.addTab("Details", "det_pane_hide.gif", grid);
		tabFolder.addTab("Login History", "config_obj.gif", new LoginHistoryWidget(tabFolder, conn, false));
		tabFolder.addTab("Setup Audit History", "config_obj.gif", new SetupAuditHistoryWidget(tabFolder, conn, false));

		// The query text is built from the User sobject and the user ids, and the same text is
		// handed to the grid along with the results.
		String soql = ExecutionUtils.getViewFullRecordsSoql(conn.getSobjectInProgress("User"), usersModel.getUserIds());
		// The query runs for all rows before the constructor returns, under a progress dialog with
		// an unknown amount of work.
		SoqlQueryState records = Utils.callInProgressDialog("Getting User Details...", IProgressMonitor.UNKNOWN,
				monitor -> conn.executeSoqlAllRows(soql, monitor));

		grid.setNewInput(conn, soql, records);
		// Selected after the last tab is added, so the details grid is the tab shown first.
		tabFolder.setSelection("Details");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
