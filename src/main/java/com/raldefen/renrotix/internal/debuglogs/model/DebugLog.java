/*
 * A mutable bean whose setters return this, so a log can be filled in one chained expression.
 * getSearchKey flattens the text columns into one lowercased string for filtering. Equality and
 * hashing use only the id.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.utils.Dtils;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One Apex debug log: the ApexLog record of the org, or a log of an anonymous execution. Logs are
 * the same when their ids are, so a saved copy matches the server log it came from.
 */
public class DebugLog {
	private String id;
	private String application;
	private Integer duration;
	private String location;
	private Long logLength;
	private String operation;
	private String request;
	private ZonedDateTime startTime;
	private String status;
	private String userId;
	private String userName;
	private String description;
	private File file;

	/**
	 * Lowercased text of the shown columns, matched against lowercased search queries.
	 */
	@JsonIgnore
	public String getSearchKey() {
		// Null columns become empty strings but keep their separators. Example: id "07L1",
		// operation "Api" and every other column null give "07l1  api" followed by five spaces.
		// userId, duration, logLength, startTime and file are not searchable.
		return Stream.of(id, userName, operation, status, request, application, location, description)
				.map(Dtils::emptyIfNull).collect(Collectors.joining(" ")).toLowerCase();
	}

	public String getId() {
		return id;
	}

	public DebugLog setId(String id) {
		this.id = id;
		return this;
	}

	public String getApplication() {
		return application;
	}

	public DebugLog setApplication(String application) {
		this.application = application;
		return this;
	}

	public Integer getDuration() {
		return duration;
	}

	public DebugLog setDuration(Integer duration) {
		this.duration = duration;
		return this;
	}

	public String getLocation() {
		return location;
	}

	public DebugLog setLocation(String location) {
		this.location = location;
		return this;
	}

	public Long getLogLength() {
		return logLength;
	}

	public DebugLog setLogLength(Long logLength) {
		this.logLength = logLength;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public DebugLog setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public String getRequest() {
		return request;
	}

	public DebugLog setRequest(String request) {
		this.request = request;
		return this;
	}

	public ZonedDateTime getStartTime() {
		return startTime;
	}

	public DebugLog setStartTime(ZonedDateTime startTime) {
		this.startTime = startTime;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public DebugLog setStatus(String status) {
		this.status = status;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public DebugLog setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public DebugLog setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public DebugLog setDescription(String description) {
		this.description = description;
		return this;
	}

	public File getFile() {
		return file;
	}

	public DebugLog setFile(File file) {
		this.file = file;
		return this;
	}

	@Override
	public int hashCode() {
		// This must stay consistent with equals, which also compares only the id.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// Two logs that both have a null id count as equal, whatever their other fields hold.
		return obj instanceof DebugLog && Objects.equals(id, ((DebugLog) obj).id);
	}
}
