/*
 * Records one retrieved metadata file: when it was retrieved, its name, a hash of the file and a
 * hash of its meta XML companion. The setters return this for chaining.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

import java.time.ZonedDateTime;

public class MetadataFileInfo {

	private ZonedDateTime retrievedAt;
	private String fileName;
	/**
	 * Callers supply both hashes as strings; nothing here computes them.
	 */
	private String fileHash;
	private String metaXmlFileHash;

	public ZonedDateTime getRetrievedAt() {
		return retrievedAt;
	}

	public MetadataFileInfo setRetrievedAt(ZonedDateTime retrievedAt) {
		this.retrievedAt = retrievedAt;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public MetadataFileInfo setFileName(String fullFileName) {
		this.fileName = fullFileName;
		return this;
	}

	public String getFileHash() {
		return fileHash;
	}

	public MetadataFileInfo setFileHash(String fileHash) {
		this.fileHash = fileHash;
		return this;
	}

	public String getMetaXmlFileHash() {
		return metaXmlFileHash;
	}

	public MetadataFileInfo setMetaXmlFileHash(String metaXmlFileHash) {
		this.metaXmlFileHash = metaXmlFileHash;
		return this;
	}
}
