/*
 * Dialog that shows the picklist values of the given fields of one object through a
 * PicklistValuesReport. It passes its class's simple name to the superclass, opens at 1000 by 800
 * and offers a single Close button.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.reports.picklistvalues.PicklistValuesReport;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ObjectPicklistValuesDialog extends RfeTitleAreaDialog {

	private List<String> fields;
	private String sobjName;
	private Connection conn;

	public ObjectPicklistValuesDialog(Shell parentShell, Connection conn, String sobjName, List<String> fields) {
		super(parentShell, ObjectPicklistValuesDialog.class.getSimpleName(), true);
		
		this.conn = conn;
		this.sobjName = sobjName;
		this.fields = fields;
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 800);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Picklist Values - " + sobjName);
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The report is built with the container as parent and is not kept in a field, so the
		// dialog has no later handle on it.
		new PicklistValuesReport(container, conn, sobjName, fields, true);
		
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button reuses OK_ID with a Close label, so closing returns the OK code; it is
		// also the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
