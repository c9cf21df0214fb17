/*
 * Collects the outcome of a retrieve: raw content bytes, a working directory, per-file messages,
 * FileProperties, a success flag, details, an error code, a retrieved-component count and a
 * DeploymentStatus. Setters chain. addMessage and getMessage build and flatten the message list,
 * getInputStream wraps the bytes, and cleanup removes the directory once the caller is done with
 * it.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataMessage;
import com.raldefen.renrotix.internal.deployments.model.DeploymentStatus;
import com.sforce.soap.metadata.FileProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RetrieveResult {
	private File retrieveDir;
	private byte[] content;
	private List<MetadataMessage> messages = new ArrayList<>();
	private List<FileProperties> fileProperties = new ArrayList<>();
	private boolean success;
	private String details;
	private String errorStatusCode;
	private int componentsRetrieved;
	private DeploymentStatus status;

	public File getRetrieveDir() {
		return retrieveDir;
	}

	public RetrieveResult setRetrieveDir(File dir) {
		this.retrieveDir = dir;
		return this;
	}

	public List<MetadataMessage> getMessages() {
		return messages;
	}

	public RetrieveResult setMessages(List<MetadataMessage> messages) {
		this.messages = messages;
		return this;
	}

	/**
	 * Tags every message with "Retrieve" and appends it to the current list, which after
	 * setMessages is the caller's own list.
	 */
	public RetrieveResult addMessage(String fileName, String message) {
		this.messages.add(new MetadataMessage("Retrieve", fileName, message));
		return this;
	}

	/**
	 * Joins each message as "fileName - message", with ", " between messages. Messages a/x and b/y
	 * give "a - x, b - y". An empty list yields an empty string, and a null file name prints as
	 * "null".
	 */
	public String getMessage() {
		return messages.stream().map(msg -> new StringBuilder(String.valueOf(msg.getFileName())).append(" - ").append(msg.getMessage()).toString())
				.collect(Collectors.joining(", "));
	}

	public byte[] getContent() {
		return content;
	}

	public RetrieveResult setContent(byte[] bytes) {
		this.content = bytes;
		return this;
	}

	/**
	 * Each call returns a fresh stream over the same array, so the content can be read more than
	 * once. When no content is set it throws rather than returning null.
	 */
	public InputStream getInputStream() {
		if (this.content != null) {
			return new ByteArrayInputStream(content);
		} else {
			throw new RuntimeException("Result content is null!");
		}
	}

	public List<FileProperties> getFileProperties() {
		return fileProperties;
	}

	public RetrieveResult setFileProperties(List<FileProperties> fileProperties) {
		this.fileProperties = fileProperties;
		return this;
	}

	public boolean isSuccess() {
		return success;
	}

	public RetrieveResult setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public String getErrorStatusCode() {
		return errorStatusCode;
	}

	public RetrieveResult setErrorStatusCode(String errorStatusCode) {
		this.errorStatusCode = errorStatusCode;
		return this;
	}

	public int getComponentsRetrieved() {
		return componentsRetrieved;
	}

	public RetrieveResult setComponentsRetrieved(int componentsRetrieved) {
		this.componentsRetrieved = componentsRetrieved;
		return this;
	}

	public String getDetails() {
		return details;
	}

	public RetrieveResult setDetails(String details) {
		this.details = details;
		return this;
	}

	public DeploymentStatus getStatus() {
		return status;
	}

	public RetrieveResult setStatus(DeploymentStatus status) {
		this.status = status;
		return this;
	}

	/**
	 * Passes the retrieve directory to Dtils.deleteDirQuietly; call it only after all reads of the
	 * directory have finished.
	 */
	public void cleanup() {
		Dtils.deleteDirQuietly(this.retrieveDir);
	}
}
