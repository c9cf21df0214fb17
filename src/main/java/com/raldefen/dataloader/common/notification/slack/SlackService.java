package com.raldefen.dataloader.common.notification.slack;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.dataloader.common.notification.slack.model.SlackRequest;
import com.raldefen.dataloader.common.restclient.RestClientOptions;
import com.raldefen.renrotix.internal.restclient.RestClient;

/**
 * Posts messages to Slack incoming webhooks.
 */
public class SlackService {
	private final RestClient restClient;

	public SlackService(RestClientOptions options) {
		this.restClient = new RestClient(options);
	}

	/**
	 * Failures are thrown to the caller.
	 */
	public void sendMessage(String webhookUrl, SlackRequest req) {
		// Java fields cannot be named "short", so SlackField uses s_short
		String json = JsonMapper.INSTANCE.toJsonUnchecked(req).replace("\"s_short\":", "\"short\":");
		restClient.httpPostUnchecked(webhookUrl, json);
	}
}
