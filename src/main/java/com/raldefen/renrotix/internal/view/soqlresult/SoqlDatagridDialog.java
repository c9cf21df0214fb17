/*
 * Dialog that loads the given SOQL for one connection into a SoqlDatagrid inside a
 * ConnectionColorComposite, with the connection name in the title and only a close button. The
 * grid is built while the dialog area is created, and then setNewInput is called with the label
 * "Preview", the connection and the query.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionColorComposite;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SoqlDatagridDialog extends RfeTitleAreaDialog {
	private String soql;
	private Connection conn;
	private SoqlDatagrid grid;

	public SoqlDatagridDialog(Shell parentShell, Connection conn, String soql) {
		super(parentShell, SoqlDatagridDialog.class.getSimpleName(), true);
		this.conn = conn;
		this.soql = soql;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Soql Results - " + conn.getName());
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new ConnectionColorComposite(area, conn);
		this.grid = new SoqlDatagrid(container, null, true);
		// The same SOQL string is given as both query arguments.
		this.grid.setNewInput("Preview", conn, this.soql, soql, 500, new ScriptExecutionOptions());

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The single button uses OK_ID with the Close label and is the default button, so closing
		// goes through the OK path and there is no cancel button.
		this.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

}
