package com.raldefen.dataloader.common.notification.email;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.notification.model.NotificationModel;

/**
 * Builds the HTML body of the dataload notification email from the notification model.
 */
public class EmailMessageBuilder {
	private static final String TEMPLATE = "<html><body style=\"font-family: Arial, sans-serif; font-size: 13px\">"
			+ "{{#with dataload}}<h3><img src=\"{{statusIcon}}\"/> Dataload [{{name}}] {{status}}</h3>"
			+ "<p>Started {{from}} UTC, finished {{to}} UTC</p>"
			+ "<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\" style=\"border-collapse: collapse\">"
			+ "<tr><th>#</th><th>Step</th><th>Type</th><th>Status</th><th>Total</th><th>Errors</th><th>Time</th><th>Message</th></tr>"
			+ "{{#each steps}}<tr><td>{{stepNum}}</td><td>{{name}}</td><td>{{type}}</td>"
			+ "<td><img src=\"{{statusIcon}}\"/> {{status}}</td><td>{{totals}}</td><td>{{errors}}</td>"
			+ "<td>{{elapsedTime}}</td><td>{{message}}</td></tr>{{/each}}</table>{{/with}}"
			+ "{{#if summary}}<p>{{summary}}</p>{{/if}}</body></html>";

	private final TemplateServiceImpl templateService = new TemplateServiceImpl();

	/**
	 * The run is not read: the model already holds what the message shows.
	 */
	public String buildMessage(DataloadRun run, NotificationModel model) {
		return templateService.render(TEMPLATE, model);
	}
}
