/*
 * Modal-style reminder dialog that shows a license expiration message in a scrollable text area
 * under a fixed title. It has three buttons: "Ok, Got it" closes the dialog through okPressed,
 * while "Buy" opens the purchase URL and "Contact Support" opens the support dialog. After Buy or
 * Contact Support the reminder stays open, because buttonPressed returns without closing for those
 * ids.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.contactsupport.ContactSupportDialog;
import com.raldefen.renrotix.internal.restclient.Urls;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LicenseExpirationReminderDialog extends RfeTitleAreaDialog {
	private String message;
	/**
	 * Custom button ids kept apart from the standard OK id so buttonPressed can tell the three
	 * buttons apart.
	 */
	private static final int BTN_CONTACT_SUPPORT = 999;
	private static final int BTN_BUY = 998;

	public LicenseExpirationReminderDialog(Shell parentShell, String message) {
		super(parentShell, "LicenseExpirationReminderDialog", true);
		this.message = message;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle("License Expiration Reminder");
		
		// The container is nested in the area returned by the superclass, so its one-column layout
		// applies only to the message text.
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		LongText longText = new LongText(container, true, true, false);
		longText.setBackground(UIResources.getColorWidgetBg());
		
		longText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		longText.setText(message);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "Ok, Got it", true);
		createButton(parent, BTN_CONTACT_SUPPORT, "Contact Support", false);
		createButton(parent, BTN_BUY, "Buy", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Ids not listed fall through and do nothing.
		switch (buttonId) {
		case OK:
			super.okPressed();
			return;
		case BTN_BUY:
			Utils.openUrl(Urls.INSTANCE.getTrialBuyUrl());
			return;
		case BTN_CONTACT_SUPPORT:
			new ContactSupportDialog(Utils.getMainShell()).open();
			return;

		}
	}

	@Override
	protected Point getRfeInitialSize() {
        // Starting size in pixels: 600 wide, 350 tall.
        return new Point(600, 350);
    }
}
