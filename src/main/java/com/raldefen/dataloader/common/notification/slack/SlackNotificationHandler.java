/*
 * Posts a dataload run's step-by-step status to the Slack webhook set for the dataload, and
 * returns after an info log when none is set. The notification model is not used:
 * SlackMessageBuilder builds the message from the run alone. Failures while building or posting
 * are logged and swallowed, so they do not reach the caller.
 */
package com.raldefen.dataloader.common.notification.slack;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.notification.NotificationsHandler;
import com.raldefen.dataloader.common.notification.model.NotificationModel;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.dataloader.common.restclient.RestClientOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackNotificationHandler implements NotificationsHandler {
    private static final Logger logger = LoggerFactory.getLogger(SlackNotificationHandler.class);

    private SlackMessageBuilder messageBuilder = new SlackMessageBuilder();

    @Override
    public void notify(DataloadRun run, NotificationModel model) {
        // The webhook URL is read from the dataload's notification settings on every call.
        String slackUrl = run.getDataload().getNotifications().getSlack_webhook_url();

        if (Dtils.isBlank(slackUrl)) {
            logger.info("Slack webhook url is not configured hence not notified via Slack");
            return;
        }

        try {
            String message = messageBuilder.buildMessage(run);

            // A new client is made on each call, set up with the dataload's network settings.
            RestClient restClient = new RestClient(new RestClientOptions().setNetworkConfig(run.getDataload().getNetwork()));
            // Sends the prebuilt JSON string as the request body.
            restClient.httpPostUnchecked(slackUrl, message);
        } catch (Throwable e) {
            // the webhook url carries its access token, so it is not logged
            logger.error("Exception while notifying the dataload status via Slack", e);
        }
    }
}
