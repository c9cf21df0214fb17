/*
 * Asks the user for a new name for one column. It accepts the name only when it is non-blank,
 * differs from the current name and does not match any other column, ignoring case. The
 * constructor precomputes the other column names, createDialogArea builds a label and a text box,
 * and okPressed validates the input before closing. getNewName returns the trimmed name after a
 * successful OK and null otherwise.
 */
package com.raldefen.renrotix.internal.editor.csveditor2;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import java.util.List;
import java.util.stream.Collectors;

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

public class CsvRenameColumnDialog extends RfeTitleAreaDialog {
	private Text txtNewName;
	private List<String> fields;
	private List<String> otherFields;
	private String field;
	private String newName;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public CsvRenameColumnDialog(Shell parentShell, List<String> fields, String field) {
		super(parentShell, "CsvRenameColumnDialog", false);
		this.fields = fields;
		// The column being renamed is left out, so the clash check cannot reject its own name.
		this.otherFields = fields.stream()
				.filter(fld -> !fld.equalsIgnoreCase(field))
				.collect(Collectors.toList());
		this.field = field;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Enter new name for the column");
		setTitle("Rename Column - " + field);
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblNewName = new Label(container, SWT.NONE);
		lblNewName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewName.setText("New Name");
		
		txtNewName = new Text(container, SWT.BORDER);
		txtNewName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return area;
	}

	protected void okPressed() {
		if(Dtils.isBlank(txtNewName.getText())) {
			setErrorMessage("Please enter new name");
			return;
		}
		String newName = txtNewName.getText().trim();
		// This check is case-sensitive, so a change of letter case alone passes it. That change
		// also passes the clash check, because the current name is not in otherFields.
		if(newName.equals(field)) {
			setErrorMessage("New name is same as current name");
			return;
		}
		if(Dtils.containsIgnoreCase(otherFields, newName)) {
			setErrorMessage("Column exists with specified name. Column names must be unique in the file.");
			return;
		}
		// Set only after every check passes; on an error the method returns early and the dialog
		// stays open showing the message.
		this.newName = newName;
		super.okPressed();
	}

	public String getNewName() {
		return newName;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(400, 200);
	}
}
