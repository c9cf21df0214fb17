/*
 * Holds the result of reading metadata, where T is the type of each item returned. Alongside the
 * items it keeps plain-text warnings, structured metadata messages and the FileProperties records
 * from the Salesforce metadata SOAP library. All four lists start empty, and each setter replaces
 * its list whole and returns this for chaining.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

import com.raldefen.common.sfdc.model.MetadataMessage;
import com.sforce.soap.metadata.FileProperties;

import java.util.ArrayList;
import java.util.List;

public class ReadMetadataResult<T> {
	private List<String> warnings = new ArrayList<>();
	private List<MetadataMessage> messages = new ArrayList<>();
	private List<FileProperties> fileProperties = new ArrayList<>();
	private List<T> metadatas = new ArrayList<>();

	public List<String> getWarnings() {
		return warnings;
	}

	public ReadMetadataResult<T> setWarnings(List<String> warnings) {
		this.warnings = warnings;
		return this;
	}

	public List<MetadataMessage> getMessages() {
		return messages;
	}

	public ReadMetadataResult<T> setMessages(List<MetadataMessage> messages) {
		this.messages = messages;
		return this;
	}

	public List<FileProperties> getFileProperties() {
		return fileProperties;
	}

	public ReadMetadataResult<T> setFileProperties(List<FileProperties> fileProperties) {
		this.fileProperties = fileProperties;
		return this;
	}

	public List<T> getMetadatas() {
		return metadatas;
	}

	public ReadMetadataResult<T> setMetadatas(List<T> metadatas) {
		this.metadatas = metadatas;
		return this;
	}
}
