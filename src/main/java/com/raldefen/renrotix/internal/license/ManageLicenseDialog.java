/*
 * Dialog that shows the current license and lets the user replace it, convert to free, refresh it
 * or leave. The top group shows the current license and the bottom group collects new license
 * details, prefilled from the activated-to contact. Which buttons appear depends on whether the
 * license is free or expired. Each action calls LicenseService and records an InitStatus, which
 * the caller reads through getInitStatus after open returns to decide whether to restart or exit.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.renrotix.internal.common.RfeNoCloseTitleAreaDialog;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.license.model.NewLicense;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class ManageLicenseDialog extends RfeNoCloseTitleAreaDialog {
	/**
	 * Distinct ids passed to createButton and matched in buttonPressed.
	 */
	private static final int BTN_CONVERT_TO_FREE = 999;
	private static final int BTN_EXIT_APP = 998;
	private static final int BTN_REFRESH_LICENSE = 997;
	private static final int BTN_CLOSE = 996;
	private static final int BTN_ACTIVATE = 995;
	private static final int BTN_BUY = 994;
	private static final int BTN_CONTINUE_FOR_NOW = 993;
	
	private LicenseService licenseService;
	private NewLicense newLicense = new NewLicense();
	private NewLicenseWidget newLicenseWidget;
	private RenrotixLicense currentLicense;
	/**
	 * Stays ok when the user leaves through Close or Continue for Today. It becomes restart after
	 * a successful refresh, activation or conversion, and exit on Exit App.
	 */
	private InitStatus initStatus = InitStatus.ok;

	/**
	 * LicenseService passes true from viewLicense and false when the license has expired.
	 */
	public ManageLicenseDialog(Shell parentShell, boolean closeable) {
		super(parentShell, "ReaforceLicenseDialog", closeable);
		setHelpUrl(Urls.INSTANCE.getGoUrl("docs:license-management"));
		licenseService = LicenseService.INSTANCE;
		// Later methods call currentLicense without a null check, so the dialog expects a loaded
		// license.
		currentLicense = LicenseService.INSTANCE.getLicense();
		UserLicenseContact activatedTo = currentLicense != null? currentLicense.getActivatedTo():null;
		
		if(activatedTo != null) {
			newLicense.setFirstName(activatedTo.firstName);
			newLicense.setLastName(activatedTo.lastName);
			newLicense.setEmail(activatedTo.email);
			newLicense.setCompany(activatedTo.company);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Read again because the license may have changed since the dialog was constructed.
		currentLicense = LicenseService.INSTANCE.getLicense();
		
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/access_wizban.png"));
		Composite composite = (Composite) super.createDialogArea(parent);

		Group grpCurrentLicense = new Group(composite, SWT.NONE);
		grpCurrentLicense.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpCurrentLicense.setText("Current License");
		grpCurrentLicense.setLayout(new GridLayout(1, false));

		CurrentLicenseViewerWidget currentLicenseViewerWidget = new CurrentLicenseViewerWidget(grpCurrentLicense, true);
		currentLicenseViewerWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Group grpLicense = new Group(composite, SWT.NONE);
		grpLicense.setText("New License");
		grpLicense.setLayout(new GridLayout(1, false));
		grpLicense.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		// Validation errors from the widget appear as the dialog's error message.
		newLicenseWidget = new NewLicenseWidget(grpLicense, newLicense, (err)-> setErrorMessage(err));
		newLicenseWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		setTitle(getLicenseTitle());
		setMessage(getLicenseMessage());
		return composite;
	}

	private String getLicenseMessage() {
		if(currentLicense.isExpired()) {
			return "Your Renrotix License has been expired. Please enter the new license to continue or you can convert to Free edition. "
					+ "If you are within the grace days, you should be able to continue using Renrotix for 4-5 days. "
					+ "If you need extension, please send an email to support@vendor.example";
		} else {
			return "Your current Renrotix License is shown below. You can change the license by entering new license details or can convert to Free edition.";
		}
	}
	
	private String getLicenseTitle() {
		return currentLicense.isExpired()? "Renrotix License Expired" : "Renrotix License";
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Its work is done in this listener, since buttonPressed has no case for this id. An
		// Alt-click shows the stored license text instead of refreshing.
		Button button = createButton(parent, BTN_REFRESH_LICENSE, "Refresh License", false);
		button.addSelectionListener(new RfeSelectionAdapter() {
			@Override
			public void rfeWidgetSelected(SelectionEvent e) {
				if((e.stateMask & SWT.ALT) > 0) {
					viewLicenseText();
				} else {
					refreshLicense();
				}
			}
		});
		// Convert to Free is offered only when the current license is not already free.
		if (!currentLicense.isFree()) {
			createButton(parent, BTN_CONVERT_TO_FREE, "Convert to Free", false);
		}
		// For an expired license, Activate becomes the default button and Continue for Today
		// appears only while still within grace. Otherwise Close is the default.
		if(currentLicense.isExpired()) {
			if (!LicenseService.INSTANCE.isExpiredAfterGrace()) {
				createButton(parent, BTN_CONTINUE_FOR_NOW, "Continue for Today", false);
			}

			createButton(parent, BTN_BUY, "Buy", false);
			createButton(parent, BTN_EXIT_APP, "Exit App", false);
			createButton(parent, BTN_ACTIVATE, "Activate", true);
		} else {
			createButton(parent, BTN_ACTIVATE, "Activate", false);
			createButton(parent, BTN_CLOSE, "Close", true);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		try {
		switch (buttonId) {
		case BTN_CONVERT_TO_FREE:
			convertToFree();
			break;
		case BTN_CLOSE:
			closeDialog();
			break;
		case BTN_ACTIVATE:
			activate();
			break;
		// Closes with initStatus still ok, so the caller carries on with the expired license.
		case BTN_CONTINUE_FOR_NOW:
			closeDialog();
			break;
		case BTN_BUY:
			Utils.openUrl(Urls.INSTANCE.getTrialBuyUrl());
			break;
		case BTN_EXIT_APP:
			initStatus = InitStatus.exit;
			closeDialog();
			break;
		}
		} catch(Exception e){
			Utils.handleException(e);
		}
		
	}
	
	private void viewLicenseText() {
		Utils.showLongText("Renrotix License Text", WorkspaceManager.INSTANCE.getLicenseText());
		
	}
	
	/**
	 * After confirmation, the local license is deleted and a restart is recorded, so the next
	 * start fetches a fresh one.
	 */
	private void refreshLicense() {
		if(!Utils.openQuestion("Refresh License?", "Current License will be refreshed from the Server. After refreshing, application will be restarted.\n\nDo you wish to continue?"))
			return;
		licenseService.refreshLicense();
		initStatus = InitStatus.restart;
		closeDialog();
	}
	
	/**
	 * Wrapped in Utils.syncExec so the same call serves both the button handlers and the
	 * progress-dialog tasks.
	 */
	private void closeDialog() {
		Utils.syncExec(()->super.okPressed());
	}
	
	/**
	 * Validates with false, where activate passes true. Fields are copied into the model before
	 * the confirmation question here, but after it in activate.
	 */
	protected void convertToFree() {
		if(!newLicenseWidget.validate(false))
			return;
		
		newLicenseWidget.syncUiToModel();
		if(!Utils.openQuestion("Convert to Free edition?", "Free edition comes with limitations on various features. Data associated with those features, which are not available in Free edition or exceeding the limits, would be deleted. For example., Execution History or Saved Scripts etc.,\n\nIf you would like to keep a copy of those items, please take a backup of [~/.renrotix] folder before converting to Free edition.\n\nAre you sure you want to convert to Free edition?\n\nNote: After convertion, application will be restarted."))
			return;
			
		// A blank error message means success: restart is recorded and the dialog closes.
		// Otherwise the message is shown and the dialog stays open so the user can try again.
		Utils.runInErrorGuard(()->Utils.runInProgressDialog("Converting to Free license", -1, (IProgressMonitor monitor) -> {
			String errorMessage = licenseService.convertToFree(newLicense);
			if(Dtils.isBlank(errorMessage)) {
				initStatus = InitStatus.restart;
				closeDialog();
			} else {
				setErrorMessage(errorMessage);
			}
		}));
	}
	
	/**
	 * Same flow as convertToFree but through activateLicense, with validate(true).
	 */
	protected void activate() {
		if(!newLicenseWidget.validate(true))
			return;
		
		if(!Utils.openQuestion("Activate New License?", "New License will be activated. After activation, application will be restarted.\n\nDo you wish to continue?"))
			return;
		newLicenseWidget.syncUiToModel();

		Utils.runInErrorGuard(()->Utils.runInProgressDialog("Activating License", -1, (IProgressMonitor monitor) -> {
			String errorMessage = licenseService.activateLicense(newLicense);
			if (Dtils.isBlank(errorMessage)) {
				initStatus = InitStatus.restart;
				closeDialog();
			} else {
				setErrorMessage(errorMessage);
			}
		}));
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}
	
	/**
	 * Read by LicenseService after open returns.
	 */
	public InitStatus getInitStatus() {
		return initStatus;
	}
}
