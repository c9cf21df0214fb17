/*
 * Shows a resizable text area, prefilled with the initial text, that collects record ids for one
 * connection. On OK the whole text is parsed with Utils.extractIds. If no id is found, the dialog
 * stays open with an error message; otherwise the ids are stored and the dialog closes. Callers
 * read the result through getIds after the dialog returns.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for record ids of a connection. Ids may be pasted in any form (lines, csv, urls); every
 * Salesforce id found in the text is taken.
 */
public class IdsPickerDialog extends RfeTitleAreaDialog {

	private Connection conn;
	private String initialText;
	private Text txtIds;
	private List<String> ids;

	public IdsPickerDialog(Shell parentShell, Connection conn, String initialText) {
		super(parentShell, IdsPickerDialog.class.getSimpleName(), true);
		this.conn = conn;
		this.initialText = initialText;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Record Ids of " + conn.getName());
		setMessage("Enter or paste the record ids. Every Salesforce id found in the text is used.");
		Composite container = new RfeMarginComposite(area);
		txtIds = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		// The text box fills the area in both directions and grabs the extra space, so it grows
		// with the dialog.
		txtIds.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A null initial text becomes an empty field, because SWT's Text.setText rejects null.
		txtIds.setText(Dtils.emptyIfNull(initialText));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Width and height in pixels, as a Point(x, y).
		return new Point(500, 500);
	}

	@Override
	protected void okPressed() {
		// Ids are only extracted from the text here; nothing is checked against the connection.
		List<String> found = Utils.extractIds(txtIds.getText());
		if (found.isEmpty()) {
			setErrorMessage("No valid record ids found. Please enter one or more Salesforce record ids.");
			// Returning without calling super.okPressed keeps the dialog open and leaves ids
			// unchanged, so the user can correct the text and press OK again.
			return;
		}
		// ids is assigned only on success, right before the dialog closes.
		ids = found;
		super.okPressed();
	}

	/**
	 * Null until OK succeeds.
	 */
	public List<String> getIds() {
		return ids;
	}
}
