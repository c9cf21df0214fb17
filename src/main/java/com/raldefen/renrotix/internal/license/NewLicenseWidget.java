/*
 * Builds an SWT form for license activation whose text fields are bound to a NewLicense model that
 * the caller owns. On construction the fields are filled from the model, and name and email fall
 * back to the contact that the currently held license is activated to. The caller calls validate
 * to check the fields, which reports the first problem through the error consumer. It then calls
 * syncUiToModel to copy the text back into that same model object. enableInputs and disableInputs
 * let a parent switch the whole form on or off.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.renrotix.internal.license.model.NewLicense;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewLicenseWidget extends Composite {
	private Text txtFirstName;
	private Text txtLastName;
	private Text txtEmail;
	private Text txtLicenseKey;
	private Text txtActivationKey;
	private Consumer<String> errorConsumer;
	private NewLicense newLicense;

	/**
	 * Create the composite.
	 */
	public NewLicenseWidget(Composite parent, NewLicense newLicense, Consumer<String> errorConsumer) {
		super(parent, SWT.NONE);

		this.newLicense = newLicense;
		this.errorConsumer = errorConsumer;

		// Four columns: the first-name and last-name rows put two label and field pairs side by
		// side, and each later field spans three columns so its label and field fill the row.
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

		Label lblLicenseKey = new Label(this, SWT.NONE);
		lblLicenseKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLicenseKey.setText("License Key");

		txtLicenseKey = new Text(this, SWT.BORDER);
		txtLicenseKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Label lblActivationKey = new Label(this, SWT.NONE);
		lblActivationKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblActivationKey.setText("Activation Key");

		txtActivationKey = new Text(this, SWT.BORDER);
		txtActivationKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// Runs last, after every Text exists; calling it earlier would dereference null fields.
		syncModelToUI();
	}

	private void syncModelToUI() {
		// With a null model the fields stay empty.
		if (newLicense == null)
			return;

		RenrotixLicense currentLicense = LicenseService.INSTANCE.getLicense();
		UserLicenseContact contact = new UserLicenseContact();
		// A fresh contact is used when no license is held or it has no activated-to contact, so
		// the contact reads below need no null checks.
		if (currentLicense != null && currentLicense.getActivatedTo() != null) {
			contact = currentLicense.getActivatedTo();
		} 

		// The model's value wins when it is not blank; otherwise the contact's value is shown. For
		// example, a blank model first name with an activated contact shows that contact's first
		// name.
		txtFirstName.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(newLicense.getFirstName(), contact.firstName)));
		txtLastName.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(newLicense.getLastName(), contact.lastName)));
		txtEmail.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(newLicense.getEmail(), contact.email)));

		// The keys have no fallback and come only from the model.
		txtLicenseKey.setText(Dtils.emptyIfNull(newLicense.getLicenseKey()));
		txtActivationKey.setText(Dtils.emptyIfNull(newLicense.getActivationKey()));
	};

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Checks run in order and stop at the first blank field, so only one message reaches the
	 * consumer. Passing false skips both key fields.
	 */
	public boolean validate(boolean validateLicenseKey) {
		if (!Utils.validateNotBlank(errorConsumer, txtFirstName, "Please enter First Name"))
			return false;
		if (!Utils.validateNotBlank(errorConsumer, txtLastName, "Please enter Last Name"))
			return false;
		if (!Utils.validateNotBlank(errorConsumer, txtEmail, "Please enter Email"))
			return false;

		if (validateLicenseKey) {
			if (!Utils.validateNotBlank(errorConsumer, txtLicenseKey, "Please enter License Key"))
				return false;
			if (!Utils.validateNotBlank(errorConsumer, txtActivationKey, "Please enter Activation Key"))
				return false;

			// Compared after trimming. A match asks the user to confirm, and answering no fails
			// validation without sending an error message. A null current key never matches.
			if (txtLicenseKey.getText().trim().equals(LicenseService.INSTANCE.getLicenseKey())) {
				if (!Utils.openQuestion("Same as current License Key",
						"New License Key is same as current License Key. Are you sure you want to continue activating it?"))
					return false;
			}
		}

		return true;
	}

	/**
	 * Copies the text as typed, untrimmed, into the shared model and returns that same instance
	 * rather than a copy.
	 */
	public NewLicense syncUiToModel() {
		newLicense.setFirstName(txtFirstName.getText());
		newLicense.setLastName(txtLastName.getText());
		newLicense.setEmail(txtEmail.getText());
		newLicense.setLicenseKey(txtLicenseKey.getText());
		newLicense.setActivationKey(txtActivationKey.getText());

		return newLicense;
	}

	public void disableInputs() {
		Utils.disable(txtFirstName, txtLastName, txtLicenseKey, txtEmail, txtActivationKey);
	}

	public void enableInputs() {
		Utils.enable(txtFirstName, txtLastName, txtLicenseKey, txtEmail, txtActivationKey);
	}

	@Override
	public boolean setFocus() {
		return txtFirstName.setFocus();
	}
}
