/*
 * Holds a user-facing message with a type, a title and text. The single-argument constructor and
 * error() give the error type with the title "Error". info() gives the info type with a null
 * title. isError is true only for the error type.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.MessageType;

public class Message {
	private MessageType type = MessageType.info;
	private String message;
	private String title;
	public Message(String message) {
		this(MessageType.error, "Error", message);
	}
	public Message(MessageType type, String title, String message) {
		super();
		this.type = type;
		this.title = title;
		this.message = message;
	}

	public MessageType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}
	public static Message error(String msg) {
		return new Message(msg);
	}
	public static Message info(String msg) {
		return new Message(MessageType.info, null, msg);
	}
	public boolean isError() {
		if (type == MessageType.error) {
			return true;
		}
		return false;
	}
}
