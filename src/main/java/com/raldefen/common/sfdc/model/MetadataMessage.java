/*
 * Holds one operation, file name and message text. toString joins them as "operation fileName:
 * message" and prints "null" for any field left unset by the no-argument constructor.
 */
package com.raldefen.common.sfdc.model;

/**
 * A message reported by a metadata operation about one file.
 */
public class MetadataMessage {
	private String operation;
	private String fileName;
	private String message;

	@Override
	public String toString() {
		return operation + " " + fileName + ": " + message;
	}

	public String getOperation() {
		return operation;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMessage() {
		return message;
	}

	public MetadataMessage() {
	}

	public MetadataMessage(String operation, String fileName, String message) {
		this.operation = operation;
		this.fileName = fileName;
		this.message = message;
	}
}
