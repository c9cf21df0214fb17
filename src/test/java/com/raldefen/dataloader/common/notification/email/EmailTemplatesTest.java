/*
 * Renders the two email templates through EmailService.sendEmail and checks the HTML body it
 * leaves on the request. send swallows the exception from the post that follows rendering and
 * rethrows only when the body is still null. The assertions therefore see the rendered text
 * whether or not the post fails. One test renders a title-and-body map, the other a full dataload
 * model with steps.
 */
package com.raldefen.dataloader.common.notification.email;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.notification.email.model.SendEmailRequest;
import com.raldefen.dataloader.common.notification.model.NotificationDataload;
import com.raldefen.dataloader.common.notification.model.NotificationModel;
import com.raldefen.dataloader.common.notification.model.NotificationStep;
import com.raldefen.dataloader.common.restclient.RestClientOptions;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The email-templates/ resources rendered by EmailService.sendEmail, which fills the request body
 * from the template before posting it to the licence server of the "local" environment (localhost).
 */
class EmailTemplatesTest {

	/**
	 * params is whatever the template binds: a map for the general template, a NotificationModel
	 * for the dataload one.
	 */
	private static String send(String template, Object params) {
		SendEmailRequest req = new SendEmailRequest().setTo("ops@mail.example").setSubject("Subject")
				.setTemplate(template).setTemplateParams(params);
		try {
			// The local environment decides where the email would be posted.
			new EmailService("local", new RestClientOptions()).sendEmail(req);
		} catch (RuntimeException e) {
			// no licence server answers here; only a render failure leaves the body empty
			if (req.getBody() == null)
				throw e;
		}
		return req.getBody();
	}

	@Test
	void generalNotificationShowsTheTitleAndTheSendersMarkup() {
		// as ApexLooperWidget sends an errored loop
		String body = send("general-notification.html", Dtils.mapOf("title", "[Dev] Apex Looper: Loop# 2 of 5 Errored",
				"body", "Execution Error: boom<br/>Stacktrace: line 1"));

		// The title is placed as given inside the template's h3 heading.
		assertTrue(body.contains("<h3 style=\"margin: 0 0 12px 0;\">[Dev] Apex Looper: Loop# 2 of 5 Errored</h3>"), body);
		// The body parameter is inserted without escaping, so the sender's br tag stays markup.
		assertTrue(body.contains("Execution Error: boom<br/>Stacktrace: line 1"), body);
	}

	@Test
	void dataloadNotificationListsTheRunAndItsStepsEscaped() {
		NotificationModel model = new NotificationModel().setSubject("Nightly").setDataload(new NotificationDataload()
				.setName("Nightly Accounts").setStatus("Errored").setFrom("2024-03-01 08:00").setTo("2024-03-01 08:05")
				.setSteps(List.of(new NotificationStep().setStepNum(1).setName("Load").setType("insert").setStatus("Errored")
						.setTotals("3").setErrors("1").setMessage("Name <required> & missing"))));

		String body = send("dataload-notification.html", model);

		assertTrue(body.contains("Dataload [Nightly Accounts] Errored"), body);
		// The template appends UTC to both the start and finish times.
		assertTrue(body.contains("Started 2024-03-01 08:00 UTC, finished 2024-03-01 08:05 UTC"), body);
		// The step name and totals each appear as a table cell.
		assertTrue(body.contains("<td>Load</td>") && body.contains("<td>3</td>"), body);
		// Dataload fields are escaped: the less-than, greater-than and ampersand characters become
		// entities.
		assertTrue(body.contains("Name &lt;required&gt; &amp; missing"), body);
	}
}
