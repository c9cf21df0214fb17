/*
 * A dialog for renaming a list view of an sobject, with its label and API name fields filled from
 * the current values. OK first checks that neither field is blank, then rejects input identical to
 * the old values. It then calls conn.renameListview inside a progress dialog, keyed by the object
 * name and the old developer name, and closes only after that call returns.
 */
package com.raldefen.renrotix.internal.editor.objecteditor;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.ListView;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RenameListviewDialog extends RfeTitleAreaDialog {
	private Text txtLabel;
	private Text txtApiName;
	private Connection conn;
	private ListView listview;
	private SobjectSummary object;

	/**
	 * Create the dialog.
	 */
	public RenameListviewDialog(Shell parentShell, Connection conn, SobjectSummary object, ListView listview) {
		super(parentShell, "RenameListviewDialog", true);
		this.conn = conn;
		this.object = object;
		this.listview = listview;
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Rename Listview - " + listview.getLabel());		
		Composite area = (Composite) super.createDialogArea(parent);
				
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblLabel = new Label(container, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLabel.setText("Label");
		
		txtLabel = new Text(container, SWT.BORDER);
		txtLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblApiName = new Label(container, SWT.NONE);
		lblApiName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblApiName.setText("API Name");
		
		txtApiName = new Text(container, SWT.BORDER);
		txtApiName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// The fields are filled from the same listview getters that okPressed compares against, so
		// opening the dialog and pressing OK at once hits the "same as old" error.
		txtLabel.setText(listview.getLabel());
		txtApiName.setText(listview.getDeveloperName());

		return area;
	}
	
	@Override
	protected void okPressed() {
		// Returning without super.okPressed keeps the dialog open, and the validation message
		// stays shown.
		if (!validate()) {
			return;
		}

		String label = txtLabel.getText();
		String apiName = txtApiName.getText();
		// The comparison uses equals, so it is case-sensitive: changing "My View" to "my view"
		// counts as a change and goes on to the rename.
		if (label.equals(listview.getLabel()) && apiName.equals(listview.getDeveloperName())) {
			setErrorMessage("New details are same as old!");
			return;
		}
		
		// The old developer name identifies the list view, and the new API name and label are the
		// values to apply.
		Utils.runInProgressDialog("Renaming Listview...", IProgressMonitor.UNKNOWN, monitor -> 
			conn.renameListview(object.getName(), listview.getDeveloperName(), apiName, label));
		
		super.okPressed();
	}
	
	/**
	 * The label is checked first, so when both fields are blank only the label message appears.
	 */
	private boolean validate() {
		if (!Utils.validateNotBlank((TitleAreaDialog) this, txtLabel, "Please enter label")) {
			return false;
		}

		if (!Utils.validateNotBlank((TitleAreaDialog) this, txtApiName, "Please enter API Name")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

}
