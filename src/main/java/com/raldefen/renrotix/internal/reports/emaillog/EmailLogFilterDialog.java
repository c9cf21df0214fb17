/*
 * Shows one labelled text field in a titled dialog and copies its trimmed text into a field only
 * when OK is pressed. Callers therefore read the result after the dialog has closed, not from the
 * widget.
 */
package com.raldefen.renrotix.internal.reports.emaillog;

import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the text that email log entries must contain (sender, recipient, status, ...). The
 * entered text is available from getQuery after OK; it stays null on cancel.
 */
public class EmailLogFilterDialog extends RfeTitleAreaDialog {

	private Text txtQuery;
	private String query;

	public EmailLogFilterDialog(Shell parentShell) {
		super(parentShell, EmailLogFilterDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Two columns: the label in the first and the text field, stretched horizontally, in the
		// second.
		container.setLayout(Utils.newGridLayout(2, 5, 5));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(container, SWT.NONE).setText("Contains");
		txtQuery = new Text(container, SWT.BORDER);
		txtQuery.setLayoutData(Utils.newGridDataFillingHorizontal());
		txtQuery.setMessage("Sender, recipient, status or any other value");

		setTitle("Filter Email Logs");
		return area;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 200);
	}

	@Override
	protected void okPressed() {
		// Reads the widget before handing over to the base okPressed. Input of only spaces becomes
		// an empty string, so callers can still tell it apart from a cancel, which leaves null.
		query = txtQuery.getText().trim();
		super.okPressed();
	}

	public String getQuery() {
		return query;
	}
}
