/*
 * Builds the SWT form for trial registration, with name, email and company fields in a four-column
 * grid and nothing prefilled. Callers check it with validate, which stops at the first blank field
 * and reports its message through the error consumer. They then call syncUiToModel to write the
 * fields into the NewLicense model passed at construction. The parent can switch all fields on and
 * off together.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.renrotix.internal.license.model.NewLicense;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewTrialWidget extends Composite {
	private Text txtFirstName;
	private Text txtLastName;
	private Text txtEmail;
	private Text txtCompany;
	private Consumer<String> errorConsumer;
	private NewLicense newLicense;

	/**
	 * Create the composite.
	 */
	public NewTrialWidget(Composite parent, NewLicense newLicense, Consumer<String> errorConsumer) {
		super(parent, SWT.NONE);

		this.newLicense = newLicense;
		this.errorConsumer = errorConsumer;

		// Name fields span one column next to their labels; email and company span three, so each
		// takes a full row.
		setLayout(new GridLayout(4, false));

		Label lblFirstName = new Label(this, SWT.NONE);
		lblFirstName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFirstName.setText("First Name");

		txtFirstName = new Text(this, SWT.BORDER);
		txtFirstName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblLastName = new Label(this, SWT.NONE);
		lblLastName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLastName.setText("Last Name");

		txtLastName = new Text(this, SWT.BORDER);
		txtLastName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblEmail = new Label(this, SWT.NONE);
		lblEmail.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEmail.setText("Email");

		txtEmail = new Text(this, SWT.BORDER);
		txtEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Label lblCompany = new Label(this, SWT.NONE);
		lblCompany.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCompany.setText("Company");

		txtCompany = new Text(this, SWT.BORDER);
		txtCompany.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * The order sets which message appears when several fields are blank: first name is reported
	 * first and company last.
	 */
	public boolean validate() {
		if (!Utils.validateNotBlank(errorConsumer, txtFirstName, "Please enter First Name"))
			return false;
		if (!Utils.validateNotBlank(errorConsumer, txtLastName, "Please enter Last Name"))
			return false;
		if (!Utils.validateNotBlank(errorConsumer, txtEmail, "Please enter Email"))
			return false;

		if (!Utils.validateNotBlank(errorConsumer, txtCompany, "Please enter Company"))
			return false;

		return true;
	}

	/**
	 * Only these four fields are written, so any key values already in the model are left as they
	 * are. Returns the same model instance.
	 */
	public NewLicense syncUiToModel() {
		newLicense.setFirstName(txtFirstName.getText());
		newLicense.setLastName(txtLastName.getText());
		newLicense.setEmail(txtEmail.getText());
		newLicense.setCompany(txtCompany.getText());
		return newLicense;
	}

	public void disableInputs() {
		Utils.disable(txtFirstName, txtLastName, txtCompany, txtEmail);
	}

	public void enableInputs() {
		Utils.enable(txtFirstName, txtLastName, txtCompany, txtEmail);
	}

	@Override
	public boolean setFocus() {
		// Focus goes to first name, so selecting the trial option puts the cursor there.
		return txtFirstName.setFocus();
	}
}
