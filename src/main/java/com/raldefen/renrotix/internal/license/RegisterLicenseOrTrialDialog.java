/*
 * Presents a title-area dialog in which the user picks trial registration or license activation by
 * radio button. Each choice is backed by its own form, and both forms share one NewLicense model.
 * Selecting an option enables its form and disables the other. Pressing Activate validates the
 * chosen form, copies its fields into the model and runs the matching callback on a background
 * thread under a progress dialog. A non-blank result is shown as the dialog's error and keeps it
 * open; a blank result closes the dialog as OK, and the cancel button ends the process.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeNoCloseTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.license.model.NewLicense;
import com.raldefen.renrotix.internal.logger.LoggerService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RegisterLicenseOrTrialDialog extends RfeNoCloseTitleAreaDialog {

	private NewLicense newLicense;
	/**
	 * Each callback returns an error message, or a blank result on success, and is invoked off the
	 * UI thread.
	 */
	private Supplier<String> registerTrialCallback;
	private Supplier<String> registerLicenseCallback;
	private Button radioTrial;
	private Button radioLicense;
	private RegisterLicenseOrTrialDialog dialogRef;
	private NewLicenseWidget newLicenseWidget;
	private NewTrialWidget newTrialWidget;

	public RegisterLicenseOrTrialDialog(Shell parentShell, NewLicense newLicense,
			Supplier<String> registerLicenseCallback, Supplier<String> registerTrialCallback) {
		super(parentShell, "RegisterLicenseOrTrialDialog");
		this.newLicense = newLicense;
		this.dialogRef = this;
		this.registerLicenseCallback = registerLicenseCallback;
		this.registerTrialCallback = registerTrialCallback;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		Composite grpLicense = new Composite(composite, SWT.NONE);
		// Two columns: each row is a radio button beside its form.
		grpLicense.setLayout(new GridLayout(2, false));
		grpLicense.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		// Trial section
		radioTrial = new Button(grpLicense, SWT.RADIO);
		radioTrial.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		radioTrial.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				trialsSelected();
			}
		});
		radioTrial.setText("Trial");
		radioTrial.setSelection(true);

		// Both forms send their validation messages to this dialog's title-area error line.
		newTrialWidget = new NewTrialWidget(grpLicense, newLicense, err -> setErrorMessage(err));
		newTrialWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// License key section
		radioLicense = new Button(grpLicense, SWT.RADIO);
		radioLicense.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		radioLicense.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				licenseSelected();
			}
		});
		radioLicense.setSelection(false);
		radioLicense.setText("License");

		newLicenseWidget = new NewLicenseWidget(grpLicense, newLicense, err -> setErrorMessage(err));
		newLicenseWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		setTitle("Welcome to Renrotix");
		setMessage("Thank you for using Renrotix. Please enter License details or choose Trial if you would like to try Renrotix.");
		// Shows any error already carried by the model when the dialog opens.
		setErrorMessage(newLicense.getErrorMessage());

		// Applies the initial trial selection, leaving the license inputs disabled until the
		// license option is chosen.
		trialsSelected();

		return composite;
	}

	protected void licenseSelected() {
		newTrialWidget.disableInputs();
		newLicenseWidget.enableInputs();
		newLicenseWidget.setFocus();
	}

	protected void trialsSelected() {
		newTrialWidget.enableInputs();
		newTrialWidget.setFocus();
		newLicenseWidget.disableInputs();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button btnCancelAndExit = createButton(parent, IDialogConstants.CANCEL_ID, "Exit App", false);
		btnCancelAndExit.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				// Ends the JVM with status -1 instead of only closing the dialog.
				System.exit(-1);
			}
		});

		// Activate
		createButton(parent, IDialogConstants.OK_ID, "Activate", true);
	}

	@Override
	protected void okPressed() {
		if (!validate()) {
			return;
		}

		// Read once here so every later branch follows the same choice.
		boolean trial = radioTrial.getSelection();

		if (trial && !Utils.openQuestion("Check your email",
				"Trial confirmation email will be sent to the entered email address. Trial needs to be confirmed by clicking the link in the email to coninue to use the Trial license."
						+ "\n\nContinue with Trial registration?")) {
			return;
		}

		// Only the chosen form copies its fields into the shared model; the other form's entries
		// are not written.
		if (trial)
			newTrialWidget.syncUiToModel();
		else
			newLicenseWidget.syncUiToModel();

		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Utils.getMainShell());

		try {
			if (trial) {
				// fork=true runs the callback off the UI thread, and cancelable=false gives the
				// user no way to stop it.
				progressDialog.run(true, false, monitor -> {
					monitor.beginTask("Registring...", 1);

					String message = registerTrialCallback.get();

					// Widgets may only be touched on the UI thread, so the result is handed back
					// there before the error is set or the dialog closes.
					Utils.syncExec(() -> {
						if (Dtils.isNotBlank(message)) {
							setErrorMessage(message);
						} else {
							dialogRef.closeDialog();
						}
					});
				});
			} else {
				progressDialog.run(true, false, monitor -> {
					monitor.beginTask("Activating...", 1);

					String message = registerLicenseCallback.get();

					Utils.syncExec(() -> {
						if (Dtils.isNotBlank(message)) {
							setErrorMessage(message);
						} else {
							dialogRef.closeDialog();
						}
					});

				});
			}
		} catch (Exception e) {
			// Exceptions thrown by the runnable, or an interrupt, land here and are logged and
			// passed to the shared handler; the dialog stays open.
			LoggerService.INSTANCE.error("Error while registering trial", e);
			Utils.handleException(e);
		}
	}

	private boolean validate() {
		// Picks the form from the radio state and asks the license form to require both keys. With
		// neither option selected, validation passes.
		if (radioLicense.getSelection())
			return newLicenseWidget.validate(true);
		else if (radioTrial.getSelection())
			return newTrialWidget.validate();
		else
			return true;
	}

	private void closeDialog() {
		// Goes straight to the base OK handling; calling the overridden okPressed would validate
		// and register again.
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		// Width 700, height 400.
		return new Point(700, 400);
	}
}
