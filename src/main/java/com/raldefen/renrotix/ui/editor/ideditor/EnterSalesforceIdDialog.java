/*
 * Dialog that asks for a single Salesforce Id in one text field and, on OK, keeps the trimmed
 * value for the caller to read through getId. Validation happens in okPressed, which keeps the
 * dialog open with an error message until the entry passes.
 */
package com.raldefen.renrotix.ui.editor.ideditor;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class EnterSalesforceIdDialog extends RfeTitleAreaDialog {
	private Text text;
	private String id = null;

	public EnterSalesforceIdDialog(Shell parentShell) {
		super(parentShell, "EnterSalesforceIdDialog", true);
		setShellStyle(34912);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Enter Salesforce Id");
		setMessage("");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/login_wiz.png"));
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.heightHint = 33;
		container.setLayoutData(gd_container);
		text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(465, 188);
	}

	@Override
	protected void okPressed() {
		id = text.getText();

		// Blank or whitespace-only input is rejected, and the dialog stays open because
		// super.okPressed is not reached.
		if (id == null || id.trim().isEmpty()) {
			setErrorMessage("Please enter Salesforce Id");
			return;
		}

		else if (!Utils.isSalesforceId(text.getText())) {
			// An entry that fails Utils.isSalesforceId is selected and refocused so the user can
			// type over it directly.
			setErrorMessage("Please enter a valid Salesforce Id");
			text.selectAll();
			text.setFocus();
			return;
		}
		// Only an accepted entry is stored trimmed; super.okPressed then sets the OK return code
		// and closes the dialog.
		id = text.getText().trim();
		super.okPressed();
	}

	/**
	 * Returns the accepted Id after OK; before any OK press it is null.
	 */
	public String getId() {
		return id;
	}
}
