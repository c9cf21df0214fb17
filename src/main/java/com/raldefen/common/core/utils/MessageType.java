/*
 * Lists the two kinds of message, info and error, as enum constants.
 */
package com.raldefen.common.core.utils;

public enum MessageType {
	info, error;
}
