/*
 * Holds where and when to send run notifications: a comma-separated email list, a Slack webhook
 * URL, a completion flag that is off by default and an error flag that is on by default.
 * applyDefaults fills only the two address fields from another instance and leaves both flags as
 * they are.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.Dtils;

public class DataloadNotifications {

	// comma separated and use to send notifications for critical errors
	private String emails;
	private String slack_webhook_url;
	private boolean notify_on_completion = false;

	private boolean notify_on_error = true;

	public String getEmails() {
		return emails;
	}

	public DataloadNotifications setEmails(String emails) {
		this.emails = emails;
		return this;
	}

	public String getSlack_webhook_url() {
		return slack_webhook_url;
	}

	public DataloadNotifications setSlack_webhook_url(String slackWebhookUrl) {
		this.slack_webhook_url = slackWebhookUrl;
		return this;
	}

	public boolean isNotify_on_completion() {
		return notify_on_completion;
	}

	public DataloadNotifications setNotify_on_completion(boolean notifyOnSuccess) {
		this.notify_on_completion = notifyOnSuccess;
		return this;
	}

	@Override
	public String toString() {
		// The label notify_on_success shows the notify_on_completion flag, and notify_on_error is
		// not printed.
		return "Notifications [emails=" + emails + ", slack_webhook_url=" + slack_webhook_url + ", notify_on_success=" + notify_on_completion + "]";
	}

	public boolean isNotify_on_error() {
		return notify_on_error;
	}

	public DataloadNotifications setNotify_on_error(boolean notify_on_error) {
		this.notify_on_error = notify_on_error;
		return this;
	}

	public void applyDefaults(DataloadNotifications defaults) {
		if (defaults == null)
			return;

		// firstNotBlank keeps this instance's value when it has non-blank text, so defaults only
		// fill gaps and never override an address that is already set.
		emails = Dtils.firstNotBlank(emails, defaults.emails);
		slack_webhook_url = Dtils.firstNotBlank(slack_webhook_url, defaults.slack_webhook_url);
	}
}
