/*
 * Modal dialog that edits a UserFilters instance in place. createDialogArea builds a two-column
 * grid with a license text box and an active-status combo, then copies the model into them.
 * okPressed copies the widgets back into the same instance before closing. Cancel leaves the model
 * untouched, and getUserFilters returns the object that was passed in.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UserFiltersDialog extends RfeTitleAreaDialog {

	private UserFilters userFilters;
	private Text txtLicenses;
	private KeyValueCombo cboActiveStatus;

	public UserFiltersDialog(Shell parentShell, UserFilters userFilters) {
		super(parentShell, UserFiltersDialog.class.getSimpleName(), true);
		this.userFilters = userFilters;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("User Filters");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label lblLicenses = new Label(container, SWT.NONE);
		lblLicenses.setText("Licenses");
		
		CLabel lblSelectListOf = new CLabel(container, SWT.NONE);
		lblSelectListOf.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		lblSelectListOf.setText("Comma separated list of License type patterns to include");
		// An empty label fills the first grid column, so the input below sits under its
		// description in the second column; the same is done at the status row.
		new Label(container, SWT.NONE);
		
		txtLicenses = new Text(container, SWT.BORDER);
		txtLicenses.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblUserStatus = new Label(container, SWT.NONE);
		lblUserStatus.setText("User Status");
		
		Label lblSelectUserStatus = new Label(container, SWT.NONE);
		lblSelectUserStatus.setText("Select the User Status to check for.");
		new Label(container, SWT.NONE);
		
		// The combo keys are the same strings UserFilters.isMatches compares against, and the
		// stored status is passed as the initial selection.
		cboActiveStatus = new KeyValueCombo(container, Dtils.mapOf(
				"both", "Active and Inactive",
				"active_only", "Active Only",
				"inactive_only", "Inactive Only"), userFilters.getActiveStatus());
				
		syncModelToUI();
		return area;
	}
	
	private void syncModelToUI() {
		txtLicenses.setText(Dtils.toCsv(userFilters.getLicenses()));
		// A blank stored status is shown as "both".
		cboActiveStatus.setText(Dtils.firstNotBlank(userFilters.getActiveStatus(), "both"));
	}
	
	private void syncUIToModel() {
		userFilters.setLicenses(Dtils.fromCsv(txtLicenses.getText()));
		// Whatever the combo returns is written back as the status, so it must be one of the keys
		// isMatches recognises.
		userFilters.setActiveStatus(cboActiveStatus.getText());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		// The model is updated before super.okPressed, because the JFace base closes the dialog
		// and disposes the widgets whose values are read here.
		syncUIToModel();
		super.okPressed();
	}

	public UserFilters getUserFilters() {
		return userFilters;
	}
	

}
