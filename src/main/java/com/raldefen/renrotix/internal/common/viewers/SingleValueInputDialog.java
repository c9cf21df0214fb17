/*
 * Dialog with a single text field, whose title and message the caller supplies. OK is refused
 * while the field is empty. The accepted text is copied into selectedValue before the dialog
 * closes, so getSelectedValue still works once the widgets are gone.
 */
package com.raldefen.renrotix.internal.common.viewers;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import org.apache.commons.lang3.StringUtils;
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

public class SingleValueInputDialog extends RfeTitleAreaDialog {
	
	/**
	 * Stored at construction time and applied to the title area only when createDialogArea runs.
	 */
	private final String title, message;
	private Text text;

	private String selectedValue;

	public SingleValueInputDialog(Shell parentShell, String title, String message) {
		super(parentShell, "SingleValueInputDialog", false);
		setHelpAvailable(false);
		this.title = title;
		this.message = message;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/single_value_input.png"));
		setTitle(title);
		setMessage(message);
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The single input field; okPressed reads it, and it is disposed when the dialog closes.
		text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size in pixels, width 450 by height 184.
		return new Point(450, 184);
	}

	@Override
	protected void okPressed() {
		// StringUtils.isEmpty only rejects zero-length text, so input of just spaces is accepted.
		if(StringUtils.isEmpty(text.getText())) {
			setErrorMessage("Please enter value.");
			text.setFocus();
			return;
		}
		// The text must be copied before super.okPressed, because closing the dialog disposes the
		// Text widget.
		selectedValue = text.getText();
		super.okPressed();
	}

	/**
	 * Null until the user has pressed OK with non-empty text.
	 */
	public String getSelectedValue() {
		return selectedValue;
	}
}
