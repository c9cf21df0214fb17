/*
 * Shows three deploy-option check boxes in one row, bound to a DeployOptions object.
 * setDeployOptions must run first: it copies the flags into the boxes and keeps the object.
 * syncUIToModel then writes the boxes back into that same object.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DeploymentOptionsWidget extends RfeFillingComposite {
	private Button chkRollbackOnError;
	private Button chkPurgeOnDelete;
	private Button chkIgnoreWarnings;

	private DeployOptions options;

	public DeploymentOptionsWidget(Composite parent) {
		super(parent);
		// Three columns so all three boxes sit side by side.
		setLayout(Utils.newGridLayout(3, 5, 5));

		chkRollbackOnError = new Button(this, SWT.CHECK);
		chkRollbackOnError.setText("Rollback on Error");
		// Default only until setDeployOptions overwrites it with the model's value.
		chkRollbackOnError.setSelection(true);

		chkIgnoreWarnings = new Button(this, SWT.CHECK);
		chkIgnoreWarnings.setText("Ignore Warnings");

		chkPurgeOnDelete = new Button(this, SWT.CHECK);
		chkPurgeOnDelete.setText("Purge on Delete");
	}

	public void setDeployOptions(DeployOptions options) {
		// Kept by reference; syncUIToModel edits this instance in place.
		this.options = options;

		chkRollbackOnError.setSelection(options.isRollbackOnError());
		chkPurgeOnDelete.setSelection(options.isPurgeOnDelete());
		chkIgnoreWarnings.setSelection(options.isIgnoreWarnings());
	}

	public void syncUIToModel() {
		options.setRollbackOnError(chkRollbackOnError.getSelection());
		options.setIgnoreWarnings(chkIgnoreWarnings.getSelection());
		options.setPurgeOnDelete(chkPurgeOnDelete.getSelection());
	}

}
