/*
 * Describes one email log file request: its id, description, file number, byte length, record
 * count, who asked for it and when. Setters chain by returning this. getSearchKey gives a
 * lowercased text of id, description and requester for matching typed search terms, and it is
 * built lazily and then cached.
 */
package com.raldefen.renrotix.internal.reports.emaillog.model;

import java.time.ZonedDateTime;

public class EmailLogFile {
	private String id;
	private String description;
	private int fileNum;
	private long fileLength;
	private int recordsCount;
	private String requestedBy;
	private ZonedDateTime requestedAt;

	/**
	 * Cache for getSearchKey. Being transient, Java serialization skips it, so it is null after
	 * deserialization and is rebuilt on the next call.
	 */
	private transient String searchKey;
	
	public String getSearchKey() {
		// Built only on the first call and reused afterwards, so setters called later leave the
		// key as it was. Null parts become the text "null". For id "R7", description "Daily
		// Export" and requester "ops", the key is "r7 daily export ops".
		if (searchKey == null) {
			searchKey = new StringBuilder(String.valueOf(id)).append(" ").append(description).append(" ").append(requestedBy).toString().toLowerCase();
		}
		
		return searchKey;
	}
	
	public String getDescription() {
		return description;
	}
	
	public EmailLogFile setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public int getFileNum() {
		return fileNum;
	}
	
	public EmailLogFile setFileNum(int fileNum) {
		this.fileNum = fileNum;
		return this;
	}
	
	public long getFileLength() {
		return fileLength;
	}
	
	public EmailLogFile setFileLength(long fileLength) {
		this.fileLength = fileLength;
		return this;
	}
	
	public int getRecordsCount() {
		return recordsCount;
	}
	
	public EmailLogFile setRecordsCount(int recordsCount) {
		this.recordsCount = recordsCount;
		return this;
	}
	
	public String getRequestedBy() {
		return requestedBy;
	}
	
	public EmailLogFile setRequestedBy(String requestedUser) {
		this.requestedBy = requestedUser;
		return this;
	}
	
	public ZonedDateTime getRequestedAt() {
		return requestedAt;
	}
	
	public EmailLogFile setRequestedAt(ZonedDateTime requestedAt) {
		this.requestedAt = requestedAt;
		return this;
	}
	
	public String getId() {
		return id;
	}
	
	public EmailLogFile setId(String id) {
		this.id = id;
		return this;
	}

	@Override
	public String toString() {
		// Lists the stored fields only; the cached search key is left out.
		return new StringBuilder()
				.append("EmailLogFile [")
				.append("id=").append(id).append(", ")
				.append("description=").append(description).append(", ")
				.append("fileNum=").append(fileNum).append(", ")
				.append("fileLength=").append(fileLength).append(", ")
				.append("recordsCount=").append(recordsCount).append(", ")
				.append("requestedBy=").append(requestedBy).append(", ")
				.append("requestedAt=").append(requestedAt)
				.append("]")
				.toString();
	}
	
}
