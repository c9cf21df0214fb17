/*
 * Lays out three deployment flags as checkboxes in a two-column grid, each with a wrapping
 * description label beside it. The constructor keeps the given connection and options in fields
 * and builds the controls row by row. Each row puts a checkbox in the first column and its help
 * text in the second, with a blank row between options.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.connection.Connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DeployOptionsWidget extends RfeMarginComposite {

	private Connection conn;

	private DeployOptions options;

	public DeployOptionsWidget(Composite parent, Connection conn, DeployOptions options) {
		super(parent);

		this.conn = conn;
		this.options = options;
		setLayout(new GridLayout(2, false));

		Button btnAllowMissingFiles = new Button(this, SWT.CHECK);
		// LEFT/TOP alignment keeps the checkbox at the top of its row when the long description
		// wraps onto several lines.
		btnAllowMissingFiles.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnAllowMissingFiles.setText("Allow Missing Files");

		Label lblIfFilesThat = new Label(this, SWT.WRAP);
		// Grabbing horizontal space lets the label take the remaining width, which is what allows
		// SWT.WRAP to break the text into lines.
		lblIfFilesThat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblIfFilesThat.setText(
				"If files that are specified in package.xml are not in the .zip file, specifies whether a deployment can still succeed.\nDo not set this argument for deployment to production orgs.");

		// Two empty labels fill both columns of one grid row, leaving a blank spacer row between
		// the options.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		Button btnAutoUpdatePackage = new Button(this, SWT.CHECK);
		btnAutoUpdatePackage.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnAutoUpdatePackage.setText("Auto Update Package"); //$NON-NLS-1$

		Label lblIfAFile = new Label(this, SWT.WRAP);
		lblIfAFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblIfAFile.setText(
				"If a file is in the .zip file but not specified in package.xml, specifies whether the file is automatically added to the package. A retrieve() is issued with the updated package.xml that includes the .zip file.\nDo not set this argument for deployment to production orgs.");

		// Another blank spacer row before the next option.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		Button btnIgnoreWarnings = new Button(this, SWT.CHECK);
		btnIgnoreWarnings.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		btnIgnoreWarnings.setText("Ignore Warnings"); //$NON-NLS-1$

		Label lblIgnoreWarningsDesc = new Label(this, SWT.WRAP);
		lblIgnoreWarningsDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblIgnoreWarningsDesc.setText(
				"Indicates whether a warning should allow a deployment to complete successfully (true) or not (false). Defaults to false.\nThe DeployMessage object for a warning contains the following values:\n"
						+ "\n" + "problemType—Warning\n" + "problem—The text of the warning.\n"
						+ "If a warning occurs and ignoreWarnings is set to true, the success field in DeployMessage is true. If ignoreWarnings is set to false, success is set to false and the warning is treated like an error.\n"
						+ "\n"
						+ "This field is available in API version 18.0 and later. Prior to version 18.0, there was no distinction between warnings and errors. All problems were treated as errors and prevented a successful deployment.");
	}

	/**
	 * The empty override keeps SWT's subclass check from rejecting this class.
	 */
	@Override
	protected void checkSubclass() {
	}
}
