/*
 * Holds one parsed email log record as a mutable bean: a timestamp, sender and recipient details,
 * relay host and port, delivery stage and status, message id, size, retry count and queue time.
 * Every setter returns the same instance, so a record can be filled in one chained expression such
 * as new EmailLogEntry().setTime(t).setStatus(s).setRecipient(r). No field is checked or defaulted
 * beyond Java's own values, so a caller that skips a setter gets null for text, 0 for the int
 * fields and 0.0 for queue time.
 */
package com.raldefen.renrotix.internal.reports.emaillog.model;

import java.time.ZonedDateTime;

public class EmailLogEntry {
	private ZonedDateTime time;
	private String internalId;
	private String status;
	private String recipient;
	private String remoteHost;
	private String sender;
	private String senderUserId;
	/**
	 * Plain int, so a size above Integer.MAX_VALUE cannot be held here, and an unset size reads as
	 * 0 rather than null.
	 */
	private int emailSize;
	private int retryCount;
	private String relayHost;
	/**
	 * Kept as text, so the port is stored exactly as the caller supplies it, with no numeric
	 * parsing or range check.
	 */
	private String relayPort;
	private String deliveryStage;
	private String deliveryStatus;
	private String emailMessageId;
	private double queueTime;
	
	public ZonedDateTime getTime() {
		return time;
	}
	public EmailLogEntry setTime(ZonedDateTime time) {
		this.time = time;
		return this;
	}
	public String getInternalId() {
		return internalId;
	}
	public EmailLogEntry setInternalId(String internalId) {
		this.internalId = internalId;
		return this;
	}
	public String getStatus() {
		return status;
	}
	public EmailLogEntry setStatus(String status) {
		this.status = status;
		return this;
	}
	public String getRecipient() {
		return recipient;
	}
	public EmailLogEntry setRecipient(String recipient) {
		this.recipient = recipient;
		return this;
	}
	public String getSender() {
		return sender;
	}
	public EmailLogEntry setSender(String sender) {
		this.sender = sender;
		return this;
	}
	public String getSenderUserId() {
		return senderUserId;
	}
	public EmailLogEntry setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
		return this;
	}
	public int getEmailSize() {
		return emailSize;
	}
	public EmailLogEntry setEmailSize(int emailSize) {
		this.emailSize = emailSize;
		return this;
	}
	public int getRetryCount() {
		return retryCount;
	}
	/**
	 * The parameter name differs from the field, but the value is stored unchanged as the retry
	 * count.
	 */
	public EmailLogEntry setRetryCount(int attempts) {
		this.retryCount = attempts;
		return this;
	}
	public String getRelayHost() {
		return relayHost;
	}
	public EmailLogEntry setRelayHost(String relayHost) {
		this.relayHost = relayHost;
		return this;
	}
	public String getRelayPort() {
		return relayPort;
	}
	public EmailLogEntry setRelayPort(String relayPort) {
		this.relayPort = relayPort;
		return this;
	}
	public String getDeliveryStage() {
		return deliveryStage;
	}
	public EmailLogEntry setDeliveryStage(String deliveryStage) {
		this.deliveryStage = deliveryStage;
		return this;
	}
	public String getDeliveryStatus() {
		return deliveryStatus;
	}
	public EmailLogEntry setDeliveryStatus(String deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
		return this;
	}
	public String getRemoteHost() {
		return remoteHost;
	}
	public EmailLogEntry setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
		return this;
	}
	public String getEmailMessageId() {
		return emailMessageId;
	}
	public EmailLogEntry setEmailMessageId(String emailMessageId) {
		this.emailMessageId = emailMessageId;
		return this;
	}
	public double getQueueTime() {
		return queueTime;
	}
	public EmailLogEntry setQueueTime(double queueTime) {
		this.queueTime = queueTime;
		return this;
	}
	
}
