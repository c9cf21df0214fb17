/*
 * Collects a user's rating, title, job role and free-text message, and checks that a rating and a
 * title were given. On OK it sends them, together with product, license and contact details, as a
 * ReviewRequest. The request is built from the widgets before super.okPressed closes the dialog.
 * The HTTP POST then runs in the lambda given to Utils.runInJob, which reports success or failure
 * back through Utils.syncExec since the dialog is already gone.
 */
package com.raldefen.renrotix.internal.review;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.support.ReviewRequest;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.CodeViewerWidget;
import com.raldefen.renrotix.internal.license.LicenseService;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;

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
import org.eclipse.swt.widgets.Text;

public class ReviewDialog extends RfeTitleAreaDialog {

	private Text txtTitle;
	private CodeViewerWidget txtMessage;
	private Button rating5Button;
	private Button rating4Button;
	private Button rating3Button;
	private Button rating2Button;
	private Button rating1Button;
	private Text txtJobRole;

	public ReviewDialog(Shell parentShell) {
		super(parentShell, ReviewDialog.class.getCanonicalName(), true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Review Renrotix");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label lblWeAppreciateYou = new Label(container, SWT.WRAP);
		lblWeAppreciateYou.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblWeAppreciateYou.setText(
				"We appreciate you taking time to review. Review will be posted to Renrotix website under your name. (Email will not be published).\n\n"
						+ "You can post multiple reviews and latest review will be published.");

		// Two empty labels fill one whole row of the two-column grid, leaving a blank line under
		// the intro text.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label lblJobRole = new Label(container, SWT.NONE);
		lblJobRole.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblJobRole.setText("Job Role");

		txtJobRole = new Text(container, SWT.BORDER);
		txtJobRole.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtJobRole.setMessage("Your Job role where you use the Renrotix");

		Label lblRating = new Label(container, SWT.NONE);
		lblRating.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRating.setText("Rating");

		// Five columns with zero margins put the radio buttons in one row aligned with the other
		// fields.
		Composite compRating = new Composite(container, SWT.NONE);
		compRating.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_compRating = new GridLayout(5, false);
		gl_compRating.marginHeight = 0;
		gl_compRating.marginWidth = 0;
		compRating.setLayout(gl_compRating);

		// Radio buttons sharing one parent composite are mutually exclusive in SWT, so at most one
		// rating is selected.
		rating1Button = new Button(compRating, SWT.RADIO);
		rating1Button.setText("1");

		rating2Button = new Button(compRating, SWT.RADIO);
		rating2Button.setText("2");

		rating3Button = new Button(compRating, SWT.RADIO);
		rating3Button.setText("3");

		rating4Button = new Button(compRating, SWT.RADIO);
		rating4Button.setText("4");

		rating5Button = new Button(compRating, SWT.RADIO);
		rating5Button.setText("5");

		Label lblTitle = new Label(container, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title");

		txtTitle = new Text(container, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTitle.setMessage("Review title");

		Label lblMessage = new Label(container, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblMessage.setText("Message");

		txtMessage = new CodeViewerWidget(container);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Checks run rating first, then title. Each failure shows its message and returns, so the
		// dialog stays open with the input intact.
		if (getRating() == null) {
			setErrorMessage("Plese select rating");
			return;
		}
		if (Dtils.isBlank(txtTitle.getText())) {
			setErrorMessage("Please enter title");
			txtTitle.setFocus();
			return;
		}

		ReviewRequest req = new ReviewRequest();
		req.setProduct("Renrotix");
		req.setVersion(ReleaseInfo.VERSION_STRING);
		req.setEdition(LicenseService.INSTANCE.getProductEditionName());
		// Each contact field prefers the value from settings and falls back to the person the
		// license was activated to when that value is blank.
		req.setEmail(Dtils.firstNotBlank(SettingsService.INSTANCE.getContactSupportEmail(),
				LicenseService.INSTANCE.getLicense().getActivatedTo().email));
		req.setFirstName(Dtils.firstNotBlank(SettingsService.INSTANCE.getContactFirstName(),
				LicenseService.INSTANCE.getLicense().getActivatedTo().firstName));
		req.setLastName(Dtils.firstNotBlank(SettingsService.INSTANCE.getContactLastName(),
				LicenseService.INSTANCE.getLicense().getActivatedTo().lastName));
		req.setInstallationId(LicenseService.INSTANCE.getInstallationId());
		// Empty optional text becomes null rather than an empty string.
		req.setMessage(Dtils.nullIfEmpty(txtMessage.getText()));
		req.setTitle(Dtils.nullIfEmpty(txtTitle.getText()));
		// Read again here; it returns the same value checked above, since nothing changes the
		// buttons in between.
		req.setRating(getRating());
		req.setJobRole(Dtils.nullIfEmpty(txtJobRole.getText()));
		// Company has no settings override and comes straight from the license.
		req.setCompany(LicenseService.INSTANCE.getLicense().getActivatedTo().company);

		// All widget values are already copied into req, which matters because closing disposes
		// the widgets.
		super.okPressed();

		// Errors are printed and shown in a separate error dialog, because this dialog's message
		// area no longer exists; success only sets a status line.
		Utils.runInJob("Creating Review Request...", monitor -> {
			try {
				RestClient.INSTANCE.encryptedHttpPost(Urls.INSTANCE.getNewReviewUrl(), req, null);
				Utils.syncExec(() -> {
					Utils.setStatusInfo("Your review has been submitted. Thank you.");
				});
			} catch (Exception e) {
				e.printStackTrace();
				Utils.syncExec(() -> Utils.showError("Error submitting Review", e.getMessage()));
			}
		});
	}

	/**
	 * Tests the buttons from 1 to 5 and returns the first selected one as a Double, such as 4.0
	 * for the button labelled "4". Null means none is selected, which okPressed treats as missing
	 * input.
	 */
	private Double getRating() {
		if (rating1Button.getSelection()) {
			return 1.0;
		} else if (rating2Button.getSelection()) {
			return 2.0;
		} else if (rating3Button.getSelection()) {
			return 3.0;
		} else if (rating4Button.getSelection()) {
			return 4.0;
		} else if (rating5Button.getSelection()) {
			return 5.0;
		}
		return null;
	}
}
