/*
 * Collects the user's name and email and a list of referral emails, one per line, and posts them
 * as a referral request. Name and email are prefilled from the same contact settings that
 * ContactSupportDialog saves, and an extra button opens the referral rewards page. On OK the form
 * is validated, the request is built with license key, installation ID, product and version, the
 * contact details are saved, and the post runs in a progress dialog. Any exception in that
 * sequence is shown as the error message and the dialog stays open; the dialog closes only after
 * the post completes.
 */
package com.raldefen.renrotix.internal.contactsupport;

import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.support.ReferralRequest;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReferFriendsDialog extends RfeTitleAreaDialog {

	private LongText txtEmails;
	private Text txtName;
	private Text txtEmail;

	public ReferFriendsDialog(Shell parentShell) {
		super(parentShell, ReferFriendsDialog.class.getSimpleName(), true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage(
				"Refer Friends/Colleagues and receive referral rewards. Check out the website (click View Referral Info button below) for complete Referral Information");
		setTitle("Refer Friends/Colleagues");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// The grid has two columns, label and field; the referral-emails label and text area span
		// both columns.
		GridLayout gl_container = new GridLayout(2, false);
		gl_container.marginHeight = 0;
		container.setLayout(gl_container);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblYourName = new Label(container, SWT.NONE);
		lblYourName.setText("Your Name");
		new Label(area, SWT.NONE);

		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblYourEmail = new Label(container, SWT.NONE);
		lblYourEmail.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblYourEmail.setText("Your Email");

		txtEmail = new Text(container, SWT.BORDER);
		txtEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblReferralEmails = new Label(container, SWT.NONE);
		lblReferralEmails.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblReferralEmails.setText("Referral Emails (Please enter one email per line)");

		txtEmails = new LongText(container, true, false, false);
		txtEmails.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
		txtEmails.setFont(null);

		txtName.setFocus();
		// The prefill reuses the email and first name stored by either dialog's last submit.
		Utils.setText(txtEmail, SettingsService.INSTANCE.getContactSupportEmail());
		Utils.setText(txtName, SettingsService.INSTANCE.getContactFirstName());
		txtEmails.setFocus();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The id 999 is neither OK_ID nor CANCEL_ID, so the default button handling neither closes
		// nor cancels the dialog; only the listener's action runs.
		Button btnViewReferralInfo = createButton(parent, 999, "View Referral Info", false);
		btnViewReferralInfo.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				Utils.openUrl(Urls.INSTANCE.getReferralRewardsUrl());
			}
		});
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		if (!validate())
			return;
		try {
			ReferralRequest req = createReferralRequest();

			// The contact details are saved before the post, so they are kept even if the post
			// fails.
			SettingsService.INSTANCE.setContactSupportEmail(req.getEmail());
			SettingsService.INSTANCE.setContactFirstName(req.getName());

			Utils.runInProgressDialog("Creating Referral request...", 1, monitor -> {
				RestClient.INSTANCE.encryptedHttpPost(Urls.INSTANCE.getNewReferralRequestUrl(), req, null);
			});

			Utils.setStatusInfo("Thank you for the referral. Your referral has been noted. You will receive updates at "
					+ req.getEmail());

			// super.okPressed is reached only when every earlier step succeeded, so a failed post
			// leaves the dialog open with its input intact.
			super.okPressed();
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
			return;
		}
	}

	private ReferralRequest createReferralRequest() {
		ReferralRequest req = new ReferralRequest();
		req.setName(txtName.getText());
		req.setEmail(txtEmail.getText());
		// The raw multi-line text goes into the request as is, with one email per line and no
		// splitting or checking here.
		req.setReferralEmails(txtEmails.getText());
		req.setLicenseKey(LicenseService.INSTANCE.getLicenseKey());
		req.setInstallationId(LicenseService.INSTANCE.getInstallationId());
		req.setProduct(Product.renrotix.toString());
		req.setVersion(ReleaseInfo.VERSION_STRING);

		return req;
	}

	/**
	 * Checks run in field order and stop at the first blank field, which gets the focus along with
	 * its own error message.
	 */
	private boolean validate() {
		if (StringUtils.isBlank(txtName.getText())) {
			setErrorMessage("Please enter your Name");
			txtName.setFocus();
			return false;
		}
		if (StringUtils.isBlank(txtEmail.getText())) {
			setErrorMessage("Please enter your Email");
			txtEmail.setFocus();
			return false;
		}
		if (StringUtils.isBlank(txtEmails.getText())) {
			setErrorMessage("Please enter one or more referral emails");
			txtEmails.setFocus();
			return false;
		}
		return true;
	}

}
