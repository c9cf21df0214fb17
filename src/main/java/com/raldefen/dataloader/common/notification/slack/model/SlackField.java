package com.raldefen.dataloader.common.notification.slack.model;

/**
 * One title/value field of a Slack attachment. s_short is sent as Slack's "short" flag; the JSON
 * name is fixed up when the message is serialized.
 */
public class SlackField {
	String title;
	String value;
	boolean s_short;
}
