/*
 * Modal JFace dialog that asks for the existing master password. It offers OK, an Exit App button
 * that ends the process, and a Forgot Password button that runs a reset command. OK succeeds only
 * for non-blank text, which is stored as typed and read back through getPassword after open
 * returns. An error text passed to the constructor or to the overridden setErrorMessage is only
 * stored, and is shown when the dialog area is built. okPressed therefore calls the superclass
 * version so validation errors appear at once.
 */
package com.raldefen.renrotix.internal.masterpassword;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeNoCloseTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;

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

public class EnterMasterPasswordDialog extends RfeNoCloseTitleAreaDialog {
	private Text txtPassword;
	/**
	 * Stays null until OK passes validation, so after any other outcome getPassword returns null
	 * unless setPassword was called.
	 */
	private String password = null;
	private final String message;
	private final String title;
	/**
	 * Not final because the overridden setErrorMessage replaces it; it must be set before open to
	 * be displayed.
	 */
	private String errorMessage;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public EnterMasterPasswordDialog(Shell parentShell) {
		// Delegates with a default title and message and no initial error.
		this(parentShell, "Enter Master Password",
				"Enter the master password to encrypt/decrypt the passwords/tokens", null);
		// Titled, bordered and modal to the parent, without a close button
		setShellStyle(SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		setHelpUrl(Urls.INSTANCE.getGoUrl("docs:master-password"));
	}

	public EnterMasterPasswordDialog(Shell parentShell, String title, String message, String errorMessage) {
		super(parentShell, EnterMasterPasswordDialog.class.getSimpleName());
		this.title = title;
		this.message = message;
		this.errorMessage = errorMessage;
		setHelpUrl(Urls.INSTANCE.getGoUrl("docs:master-password"));
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Two columns: a right-aligned label and a text field that takes the remaining width.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblPassword = new Label(container, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password");

		txtPassword = new Text(container, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		setMessage(message);
		setTitle(title);
		// Goes to the superclass directly because this class's setErrorMessage only stores the
		// text.
		super.setErrorMessage(errorMessage);
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/public_key.png"));

		// Initialize
		txtPassword.setFocus();

		return area;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Ids 998 and 999 are neither OK nor Cancel, so the default button handling does not close
		// the dialog. Only the attached listeners act on them.
		Button exitButton = createButton(parent, 998, "Exit App", false);
		exitButton.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// Ends the JVM immediately without returning from open.
				System.exit(-1);
			}
		});
		Button forgotPasswordButton = createButton(parent, 999, "Forgot Password?", false);
		forgotPasswordButton.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// Runs the reset command by id while this dialog stays open with its state
				// unchanged.
				Utils.executeCommand(
						"com.raldefen.renrotix.ui.command.ResetMasterPasswordHandler");
			}
		});
	}

	@Override
	protected void okPressed() {
		// Blank means empty or whitespace only. The dialog stays open with the message shown and
		// focus back in the field.
		if (Dtils.isBlank(txtPassword.getText())) {
			super.setErrorMessage("Please enter password and try again.");
			txtPassword.setFocus();
			return;
		}
		// Kept untrimmed. SetMasterPasswordDialog stores a trimmed value, so a password set with
		// surrounding spaces verifies only when typed without them.
		password = txtPassword.getText();
		// Sets the OK return code and closes the dialog.
		super.okPressed();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Only stores the message; it is shown when the dialog area is created.
	 */
	@Override
	public void setErrorMessage(String newErrorMessage) {
		this.errorMessage = newErrorMessage;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		// Initial width and height in pixels, supplied through the parent class's sizing hook.
		return new Point(600, 300);

	}
}
