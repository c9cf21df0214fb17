/*
 * Dialog for choosing a new master password with a confirmation field. okPressed accepts only
 * non-empty text that is at least 10 characters after trimming and exactly equals the
 * confirmation; the trimmed text is then kept for getPassword. The optional flag selects the
 * second button and the closing rule. When true, a Cancel button is shown and the dialog closes
 * normally. When false, an Exit App button is shown, and close refuses while no non-blank password
 * has been accepted.
 */
package com.raldefen.renrotix.internal.masterpassword;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeNoCloseTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.restclient.Urls;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class SetMasterPasswordDialog extends RfeNoCloseTitleAreaDialog {
	private Text txtPassword;
	private String password = null;
	private Text txtConfirm;
	/**
	 * Fixed at construction and read when the buttons are created and in close.
	 */
	private boolean optional;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public SetMasterPasswordDialog(Shell parentShell, boolean optional) {
		super(parentShell, SetMasterPasswordDialog.class.getSimpleName());
		setHelpUrl(Urls.INSTANCE.getGoUrl("docs:master-password"));
		this.optional = optional;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Title, message and image can be set before super.createDialogArea because the title area
		// is built earlier, when the dialog contents are created.
		setMessage(
				"Master password is one main password which would be used to encrypt all other saved passwords. This ensures the security and usability of the application. If you forget your master password, you will not be able to recover any saved passwords.");
		setTitle("Set Master Password");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/public_key.png"));

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblPassword = new Label(container, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// The label's minimum matches the trimmed-length check in okPressed.
		lblPassword.setText("Password (min 10 chars)");

		txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblPasswordConfirm = new Label(container, SWT.NONE);
		lblPasswordConfirm.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPasswordConfirm.setText("Confirm Password");

		txtConfirm = new Text(container, SWT.BORDER | SWT.PASSWORD);
		txtConfirm.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		initDialog();

		return area;
	}

	private void initDialog() {
		txtPassword.setFocus();
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (optional) {
			// Standard Cancel closes through the default handling, which close allows because
			// optional is true.
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		} else {
			// A custom id ignored by the default button handling, so only the listener acts and
			// the JVM exits.
			Button exitButton = createButton(parent, 999, "Exit App", false);
			exitButton.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					System.exit(-1);
				}
			});
		}
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(490, 293);
	}

	@Override
	protected void okPressed() {
		// Only empty text is rejected here. Whitespace-only input passes, then fails the trimmed
		// length check below.
		if (StringUtils.isEmpty(txtPassword.getText())) {
			setErrorMessage("Please enter password and try again.");
			txtPassword.setFocus();
			return;
		}

		// Measured after trimming: "  abcdefgh  " is 12 characters raw but 8 trimmed, so it is
		// rejected.
		if (txtPassword.getText().trim().length() < 10) {
			setErrorMessage("Password must be at least 10 chars long");
			txtPassword.setFocus();
			return;
		}

		// Compares the untrimmed texts, so "abcdefghij " and "abcdefghij" do not match even though
		// both would store the same trimmed value.
		if (!txtPassword.getText().equals(txtConfirm.getText())) {
			setErrorMessage("Password and confirmation doesn't match. Please try again.");
			txtConfirm.setFocus();
			return;
		}

		// The password is set before super.okPressed, because that call closes the dialog and
		// close checks it.
		password = txtPassword.getText().trim();
		super.okPressed();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public boolean close() {
		// In mandatory mode close returns false and leaves the shell open until a valid OK has
		// stored a password.
		if (!optional && Dtils.isBlank(password)) {
			return false;
		}
		return super.close();
	}
}
