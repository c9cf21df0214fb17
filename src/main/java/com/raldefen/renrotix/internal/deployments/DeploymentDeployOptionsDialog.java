/*
 * Dialog that edits a DeployOptions object in place: three checkboxes, a transformation combo and
 * a tests widget. createDialogArea builds the controls and then loads the options into them with
 * syncModelToUI. okPressed first lets the tests widget validate, then writes all controls back
 * with syncUIToModel before closing. Cancel skips the write-back, so the options object keeps its
 * earlier values. getOptions returns the same instance that was passed to the constructor.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;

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

public class DeploymentDeployOptionsDialog extends RfeTitleAreaDialog {

	private Button chkPurgeOnDelete;
	private Button chkIgnoreWarnings;
	private Button chkRollbackOnError;

	private DeployOptions options;
	
	/**
	 * Handed to the tests widget, which uses it when tests are selected.
	 */
	private Connection connToSelectTests;

	private DeployOptionsTestsWidget testsWidget;

	private KeyValueCombo cboTransformation;

	/**
	 * Create a dialog with a valid parent shell
	 *
	 * @param parentShell
	 */
	public DeploymentDeployOptionsDialog(Shell parentShell, Connection connToSelectTests, DeployOptions options) {
		super(parentShell, DeploymentDeployOptionsDialog.class.getSimpleName(), true);
		
		this.connToSelectTests = connToSelectTests;
		this.options = options;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle("Deploy Options");

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Each option is a label plus its control, then an empty cell so the description falls
		// under the control, then two empty cells as a spacer row.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblRollbackOnError = new Label(container, SWT.NONE);
		lblRollbackOnError.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRollbackOnError.setText("Rollback on Error");
		
		chkRollbackOnError = new Button(container, SWT.CHECK);

		new Label(container, SWT.NONE);

		Label lblRollbackOnErrorDesc = new Label(container, SWT.WRAP);
		lblRollbackOnErrorDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblRollbackOnErrorDesc.setText("If checked, deployment will be rolled back if there is any component failures. If not, it will deploy the successful ones.");

		new Label(container, SWT.NONE);

		new Label(container, SWT.NONE);
		
		Label lblIgnoreWarnings = new Label(container, SWT.NONE);
		lblIgnoreWarnings.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIgnoreWarnings.setText("Ignore Warnings");
		
		chkIgnoreWarnings = new Button(container, SWT.CHECK);
		// This default is overwritten by syncModelToUI with the value held in options.
		chkIgnoreWarnings.setSelection(true);

		new Label(container, SWT.NONE);

		Label lblIfCheckedAny = new Label(container, SWT.WRAP);
		lblIfCheckedAny.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblIfCheckedAny.setText("If checked, any warnings will not fail the deployment. Otherwise, any warnings will fail the deployment.");

		new Label(container, SWT.NONE);

		new Label(container, SWT.NONE);

		Label lblPurgeOnDelete = new Label(container, SWT.NONE);
		lblPurgeOnDelete.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPurgeOnDelete.setText("Purge on Delete");
		
		chkPurgeOnDelete = new Button(container, SWT.CHECK);

		new Label(container, SWT.NONE);

		Label lblPurgeOnDeleteDesc = new Label(container, SWT.WRAP);
		lblPurgeOnDeleteDesc.setText("If checked, any components that are deleted will be purged from Recycle Bin.");

		new Label(container, SWT.NONE);

		new Label(container, SWT.NONE);
		
		Label lblTransformation = new Label(container, SWT.NONE);
		lblTransformation.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTransformation.setText("Transformation");
		
		// Keys are "none" and "profilespermsets_only"; a key other than "none" must match a
		// DeployTransformation constant for syncUIToModel's valueOf to work.
		cboTransformation = new KeyValueCombo(container, Dtils.mapOf("none", "None", "profilespermsets_only", "Profiles/Permsets Only"), "none");

		new Label(container, SWT.NONE);

		Label lblTransDesc = new Label(container, SWT.WRAP);
		lblTransDesc.setText("Select one of the standard transformation that can be applied. Profiles/Permsets Only will retrieve as configured but will only deploy Profiles/Permsets.");
		lblTransDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(container, SWT.NONE);

		new Label(container, SWT.NONE);
		
		Label lblTests = new Label(container, SWT.NONE);
		lblTests.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblTests.setText("Tests");
		
		testsWidget = new DeployOptionsTestsWidget(container, connToSelectTests, this);
		// The cast assumes the tests widget uses a GridLayout; its margins are zeroed so it lines
		// up with the other rows.
		GridLayout gridLayout = (GridLayout) testsWidget.getLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		testsWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		syncModelToUI();

		return area;
	}

	private void syncModelToUI() {
		chkIgnoreWarnings.setSelection(options.isIgnoreWarnings());
		chkPurgeOnDelete.setSelection(options.isPurgeOnDelete());
		chkRollbackOnError.setSelection(options.isRollbackOnError());
		testsWidget.setDeployOptions(options);
		// Only the first standard transformation is shown; with an empty list the combo stays on
		// "none".
		if (!options.getStandardTransformations().isEmpty()) {
			cboTransformation.setText(options.getStandardTransformations().get(0).name());
		}
	}
	
	private void syncUIToModel() {
		options.setIgnoreWarnings(chkIgnoreWarnings.getSelection());
		options.setPurgeOnDelete(chkPurgeOnDelete.getSelection());
		options.setRollbackOnError(chkRollbackOnError.getSelection());
		testsWidget.syncUIToModel();
		// "none" clears the transformations, and any other key becomes a single-element list, so
		// additional transformations loaded from options are dropped on OK.
		if (cboTransformation.getText().equals("none")) {
			options.setStandardTransformations(new ArrayList<>());
		}
		else {
			options.setStandardTransformations(Dtils.listOf(DeployTransformation.valueOf(cboTransformation.getText())));
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial dialog size in pixels, tall enough to fit the tests widget.
		return new Point(700, 572);
	}

	@Override
	protected void okPressed() {
		// A failed validation keeps the dialog open and leaves options untouched.
		if (!testsWidget.validate(this)) return;
		
		syncUIToModel();
		
		super.okPressed();
	}

	/**
	 * Holds the edited values only after OK; after Cancel it still holds the values passed in.
	 */
	public DeployOptions getOptions() {
		return options;
	}
}
