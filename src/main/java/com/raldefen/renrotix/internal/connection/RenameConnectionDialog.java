/*
 * Asks for a connection name in one of two modes. In new-connection mode it only records the
 * trimmed text; in rename mode it asks for confirmation and applies the rename through
 * ConnectionService. The text field starts with the current name, and validate runs on each edit
 * and again on OK, reporting problems in the dialog's message area. In new-connection mode there
 * is no Cancel button, and getNewName returns the chosen name only after OK succeeds.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/*
 * Dialog used for 
 * 1. getting new connection name from user.
 * 2. Renaming connection
 */
public class RenameConnectionDialog extends RfeTitleAreaDialog {

	private Connection conn;
	private Text txtNewName;
	/**
	 * True when naming a new connection; it controls the title, the instructions, the buttons, and
	 * whether okPressed renames anything.
	 */
	private boolean newConnectionMode;
	/**
	 * Set only in okPressed after validation, so it stays null if the dialog closes any other way.
	 */
	private String newName;

	public RenameConnectionDialog(Shell parentShell, Connection conn, boolean newConnectionMode) {
		super(parentShell, RenameConnectionDialog.class.getSimpleName(),true);
		this.conn = conn;
		this.newConnectionMode = newConnectionMode;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		
		setTitle(newConnectionMode ? "Specify Connection Name" : "Rename Connection "+conn.getName());
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);

		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblInstructions = new Label(container, SWT.WRAP);
		lblInstructions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if (newConnectionMode)
			lblInstructions.setText(
					"Specify a name for new connection. \n\n* it cannot be 'rfcommon' or 'common'. \n* Name can only contain alpha numeric, @, dot (.), dash (-), underscore (_) or space ( ) chars.");
		else
			lblInstructions.setText(
					"Specify a new name for connection. \n\n* It cannot be same as current one\n* it cannot be 'rfcommon' or 'common'. \n* Name can only contain alpha numeric, @, dot (.), dash (-), underscore (_) or space ( ) chars.");

		// Two empty labels fill one row of the two-column grid, leaving a gap between the
		// instructions and the name field.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		Label lblNewName = new Label(container, SWT.NONE);
		lblNewName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewName.setText("New Name");

		txtNewName = new Text(container, SWT.BORDER);
		txtNewName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtNewName.setText(conn.getName());
		// The listener is added after the initial text is set, so the prefilled name isn't
		// validated until the user edits it or presses OK.
		txtNewName.addModifyListener(Utils.newModifyListener(val -> validate()));

		return area;
	}

	private boolean validate() {
		
		String oldName = conn.getName();
		String newName = txtNewName.getText().trim();

		// The unchanged-name check applies only to renaming, since a new connection may keep the
		// prefilled name.
		if (!newConnectionMode && oldName.equals(newName)) {
			setErrorMessage("New name is same as old name!");
			return false;
		}

		// The remaining checks are left to ConnectionService, which also receives this dialog, and
		// its result decides validity.
		return ConnectionService.INSTANCE.isValidName(conn.getConnConfig(), txtNewName.getText(), false, this);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if(!newConnectionMode)
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		if (!validate())
			return;

		// The stored name is trimmed, so " Dev " is kept as "Dev".
		newName = txtNewName.getText().trim();
		if (!newConnectionMode) {
			String oldName = conn.getName();

			// Declining the confirmation leaves the dialog open with the edited name.
			if (!Utils.openQuestion("Rename connection?",
					Utils.format("Are you sure you want to rename connection from [{0}] to [{1}]?\n\nAssociated connection folder will be renamed along with paths inside the files.", oldName, newName))) {
				return;
			}

			// If the rename fails, the dialog stays open and updateConnection is not called.
			if (!ConnectionService.INSTANCE.renameConnection(conn.getConnConfig(), newName))
				return;

			// The config is passed to updateConnection only after the rename has succeeded.
			ConnectionService.INSTANCE.updateConnection(conn.getConnConfig());
		}

		// In new-connection mode this is reached right after validation, with nothing renamed.
		super.okPressed();
	}

	public String getNewName() {
		return newName;
	}
}
