/*
 * Sends a dataload run's status by email when the dataload's notification settings list
 * recipients. The shared message builder turns the run and model into the body, the model supplies
 * the subject, and the request is posted encrypted to the send-email endpoint for the run's
 * environment. Failures inside the try are logged and swallowed.
 */
package com.raldefen.dataloader.common.notification.email;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.notification.NotificationsHandler;
import com.raldefen.dataloader.common.notification.email.model.SendEmailRequest;
import com.raldefen.dataloader.common.notification.model.NotificationModel;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.dataloader.common.restclient.RestClientOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailNotificationHandler implements NotificationsHandler {
    private static final Logger logger = LoggerFactory.getLogger(EmailNotificationHandler.class);

    /**
     * One builder per handler instance, reused on every notify call.
     */
    private EmailMessageBuilder messageBuilder = new EmailMessageBuilder();

    @Override
    public void notify(DataloadRun run, NotificationModel model) {
        if (Dtils.isBlank(run.getDataload().getNotifications().getEmails())) {
            logger.info("Notifications emails is not configured hence not notifying via Email");
            return;
        }

        // Resolved before the try so the catch block can put the URL in its log line.
        String sendEmailUrl = new Urls(run.getEnv()).getSendEmailsUrl();

        try {
            String message = messageBuilder.buildMessage(run, model);

            // A fresh client is made on each call and set up with the dataload's own network
            // settings.
            RestClient restClient = new RestClient(new RestClientOptions().setNetworkConfig(run.getDataload().getNetwork()));

            SendEmailRequest emailReq = new SendEmailRequest();
            // The configured recipient string is passed through as it is.
            emailReq.setTo(run.getDataload().getNotifications().getEmails());
            emailReq.setSubject(model.getSubject());
            emailReq.setBody(message);

            restClient.encryptedHttpPost(sendEmailUrl, emailReq, String.class);
        } catch (Throwable e) {
            // Catching Throwable keeps a failed email from stopping the caller; the error is only
            // logged.
            logger.error("Exception while notifying the dataload status via Email to " + run.getDataload().getNotifications().getEmails() + " using url " + sendEmailUrl, e);
        }
    }
}
