/*
 * Edits a RetrieveOptions object in place. createDialogArea builds two check boxes with
 * explanatory text and loads their state from the options. okPressed writes the boxes back into
 * the same instance before closing. Cancel leaves the instance untouched, and getOptions returns
 * the object passed to the constructor.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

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

public class DeploymentRetrieveOptionsDialog extends RfeTitleAreaDialog {
	private Button chkEmptyTargetDir;
	private Button chkIgnoreWarnings;

	private RetrieveOptions options;

	public DeploymentRetrieveOptionsDialog(Shell parentShell, RetrieveOptions options) {
		super(parentShell, DeploymentRetrieveOptionsDialog.class.getSimpleName(), true);
		this.options = options;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Deploy Options");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Two columns: a label on the left and its control on the right, with blank labels filling
		// cells so the wrapped descriptions sit under their check boxes.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblEmptyDir = new Label(container, SWT.NONE);
		lblEmptyDir.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEmptyDir.setText("Empty Target Folder");

		chkEmptyTargetDir = new Button(container, SWT.CHECK);

		// Empty left cell places the description in the right column, below its check box.
		new Label(container, SWT.NONE);

		Label lblEmptyDirDesc = new Label(container, SWT.WRAP);
		lblEmptyDirDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblEmptyDirDesc.setText(
				"If checked, target directory contents will be emptied before retrieve. Otherwise, only the retrieved files will be overwritten.");

		// Two empty cells form a spacer row between the two options.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblIgnoreWarnings = new Label(container, SWT.NONE);
		lblIgnoreWarnings.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIgnoreWarnings.setText("Ignore Warnings");

		chkIgnoreWarnings = new Button(container, SWT.CHECK);
		// Default only; syncModelToUI replaces it with the stored value.
		chkIgnoreWarnings.setSelection(true);

		new Label(container, SWT.NONE);

		Label lblIfCheckedAny = new Label(container, SWT.WRAP);
		lblIfCheckedAny.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblIfCheckedAny.setText(
				"If checked, any warnings will not fail the retrieve operation. Otherwise, any warnings will fail the Retrieve operation.");

		// Runs after both boxes exist and overrides the defaults set above.
		syncModelToUI();

		return area;

	}

	private void syncModelToUI() {
		chkIgnoreWarnings.setSelection(options.isIgnoreWarnings());
		chkEmptyTargetDir.setSelection(options.isEmptyTargetDir());
	}

	private void syncUIToModel() {
		options.setIgnoreWarnings(chkIgnoreWarnings.getSelection());
		options.setEmptyTargetDir(chkEmptyTargetDir.getSelection());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 400);
	}

	@Override
	protected void okPressed() {
		// Must be read before super.okPressed closes the dialog and disposes the check boxes.
		syncUIToModel();

		super.okPressed();
	}

	public RetrieveOptions getOptions() {
		return options;
	}
}
