/*
 * Edits a DataloadNotifications object in a title-area dialog, with checkboxes for error and
 * completion notices and text fields for emails and a Slack webhook URL. createDialogArea builds
 * the controls and fills them from the model; the model is written back only when OK is pressed,
 * so Cancel leaves it as it was. A third button opens the notifications preference page and leaves
 * the dialog open. getNotificationSettings returns the object the dialog edited.
 */
package com.raldefen.renrotix.internal.common.widgets;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotBlank;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.nullIfEmpty;

import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NotificationsDialog extends RfeTitleAreaDialog {

	private Text txtEmails;
	private Text txtSlackUrl;

	/**
	 * Model edited in place; firstNotNull supplies a fresh instance when the caller passes null.
	 */
	private DataloadNotifications notifications;

	private Button chkNotifyOnSuccess;
	private Button chkNotifyOnError;

	private String title;

	private String message;

	public NotificationsDialog(Shell parentShell, String title, String message, DataloadNotifications notifications) {
		super(parentShell, "NotificationsDialog", true);
		this.title = title;
		this.message = message;
		this.notifications = firstNotNull(notifications, new DataloadNotifications());
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// A blank title or message falls back to the default text.
		setTitle(firstNotBlank(title, "Notification Settings"));
		setMessage(firstNotBlank(message, "Set notifications preferences and click Ok"));

		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		// Two columns pair each label with its control, one row per setting.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new RfeLabel(container, "Notify on Error",
				"If true, notifications will be sent when there is an error during processing of the request");

		chkNotifyOnError = new Button(container, SWT.CHECK);

		new RfeLabel(container, "Notify on Completion",
				"If true, notifications will be sent when operation is completed");

		chkNotifyOnSuccess = new Button(container, SWT.CHECK);

		new RfeLabel(container, "Emails",
				"Comma separated list of emails to send the notifications to. If this list is empty, default Notification Emails list "
						+ " configured in (Preferences -> Renrotix -> Notifications) preference page will be used.");

		txtEmails = new Text(container, SWT.BORDER);
		txtEmails.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new RfeLabel(container, "Slack Webhook Url",
				"Slack Webhook Url to user or channel to send the notifications to. If this url"
						+ "is empty, default Notification Slack Webhook Url configured in (Preferences -> Renrotix -> Notifications) preference page will be used.");

		txtSlackUrl = new Text(container, SWT.BORDER);
		txtSlackUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Runs after all four controls exist, since it writes to each.
		syncModelToUI();

		return area;
	}

	private void syncModelToUI() {

		// Null model strings show as empty fields.
		txtEmails.setText(emptyIfNull(notifications.getEmails()));
		txtSlackUrl.setText(emptyIfNull(notifications.getSlack_webhook_url()));

		chkNotifyOnSuccess.setSelection(notifications.isNotify_on_completion());
		chkNotifyOnError.setSelection(notifications.isNotify_on_error());
	}

	private void syncUIToModel() {

		// Empty fields are stored as null, which the field help says means the preference defaults
		// are used.
		notifications.setEmails(nullIfEmpty(txtEmails.getText()));
		notifications.setSlack_webhook_url(nullIfEmpty(txtSlackUrl.getText()));
		notifications.setNotify_on_completion(chkNotifyOnSuccess.getSelection());
		notifications.setNotify_on_error(chkNotifyOnError.getSelection());
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// 999 is the Edit Defaults id from createButtonsForButtonBar; super is skipped, so the
		// dialog stays open.
		if (buttonId == 999) {
			Utils.openPreferencesPage("com.raldefen.ui.preferences.NotificationsPreference");
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		// The model must be read from the controls before super.okPressed closes the dialog.
		syncUIToModel();
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// This id must match the one tested in buttonPressed.
		createButton(parent, 999, "Edit Defaults", false);

	}

	@Override
	protected Point getRfeInitialSize() {
		// Width 600 by height 300 pixels.
		return new Point(600, 300);
	}

	public DataloadNotifications getNotificationSettings() {
		return notifications;
	}

}
