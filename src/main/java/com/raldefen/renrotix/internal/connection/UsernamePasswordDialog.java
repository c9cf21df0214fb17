/*
 * Dialog asking for the user name and password of one ConnectionConfig. It prefills the stored
 * user name and shows an error message passed in, for example from a failed attempt. OK stays
 * disabled until the password field has text. On OK, the user name is written into the config, and
 * the password is kept for getPassword and passed to ConnectionService.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.ConnectionConfig;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UsernamePasswordDialog extends RfeTitleAreaDialog {
	private Text txtPassword;
	private String errorMessage;
	private Text txtUserName;
	
	/**
	 * The config passed in is changed in place: okPressed writes the entered user name into it.
	 */
	private ConnectionConfig conn = null;
	
	private String password;
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public UsernamePasswordDialog(Shell parentShell, ConnectionConfig conn, String errorMessage) {
		super(parentShell, "PasswordDialog", false);
		this.errorMessage = errorMessage;
		this.conn = conn;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		container.setLayoutData(gd_container);
		container.setLayout(new GridLayout(2, false));
		
		Label lblUserName = new Label(container, SWT.NONE);
		lblUserName.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblUserName.setText("User Name");
		
		txtUserName = new Text(container, SWT.BORDER);
		txtUserName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		Label lblPassword = new Label(container, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password");
		
		txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		setTitle("Enter Salesforce Credentials for '" + conn.getName() + "'");
		setMessage("Enter the connection credentials and click 'Ok'");

		txtUserName.setFocus();
		
		// A null errorMessage shows no error line, as for a first prompt.
		setErrorMessage(errorMessage);
		
		txtUserName.setText(Dtils.emptyIfNull(conn.getUsername()));
		return area;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// OK starts disabled, and the enabler registered below toggles it from the password text
		// only, so the user name may still be empty when OK is pressed.
		button.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		// Enable Ok button only when password entered
		Utils.addTextNonEmptyEnabler(true, getButton(IDialogConstants.OK_ID), txtPassword);
	}
	
	@Override
	protected void okPressed() {
		conn.setUsername(txtUserName.getText());
		password  = txtPassword.getText();
		// The password is stored both here and in ConnectionService before super.okPressed closes
		// the dialog, so getPassword stays usable after closing.
		ConnectionService.INSTANCE.setPassword(conn, txtPassword.getText());
		super.okPressed();		
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Returns the same instance given to the constructor, carrying the entered user name if OK was
	 * pressed.
	 */
	public ConnectionConfig getConnection() {
		return conn;
	}
	
	@Override
	public int open() {
		// Runs before super.open() builds or shows the dialog, so it clears only a password left
		// in a control from an earlier creation.
		Utils.clearText(txtPassword);
		return super.open();
	}
	
	@Override
	protected Point getRfeInitialSize() {
		// Fixed initial size of 600 by 250 pixels.
		return new Point(600, 250);
	}
	
	
}
