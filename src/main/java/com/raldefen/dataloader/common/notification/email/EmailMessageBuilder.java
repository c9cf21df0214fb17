package com.raldefen.dataloader.common.notification.email;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.notification.model.NotificationModel;

/**
 * Builds the HTML body of the dataload notification email from the notification model.
 */
public class EmailMessageBuilder {
	private final TemplateServiceImpl templateService = new TemplateServiceImpl();

	/**
	 * The run is not read: the model already holds what the message shows.
	 */
	public String buildMessage(DataloadRun run, NotificationModel model) {
		return templateService.renderResource("email-templates/dataload-notification.html", model);
	}
}
