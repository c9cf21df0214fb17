/*
 * Records one data action: its connection, sobject, action, target type and target URL, and when
 * it happened. A new instance gets a random id from Utils.randomUuid and the current time, and the
 * setters can overwrite both. Equality and hashing rest on the id alone, so items are treated as
 * the same entry only when their ids match.
 */
package com.raldefen.renrotix.internal.view.datahistory.model;

import com.raldefen.renrotix.internal.utils.Utils;

import java.time.ZonedDateTime;

public class DataHistoryItem {

	/**
	 * Identity key for equals and hashCode; two items with identical fields but different ids are
	 * unequal.
	 */
	private String id = Utils.randomUuid();

	private String connection;
	private String sobject;
	private String action;
	private String targetType;
	private String targetUrl;
	/**
	 * Set to the moment of construction unless a caller replaces it.
	 */
	private ZonedDateTime activityDatetime = ZonedDateTime.now();

	public String getId() {
		return id;
	}

	public DataHistoryItem setId(String id) {
		this.id = id;
		return this;
	}

	public String getConnection() {
		return connection;
	}

	public DataHistoryItem setConnection(String connection) {
		this.connection = connection;
		return this;
	}

	public String getAction() {
		return action;
	}

	public DataHistoryItem setAction(String action) {
		this.action = action;
		return this;
	}

	public String getTargetType() {
		return targetType;
	}

	public DataHistoryItem setTargetType(String targetType) {
		this.targetType = targetType;
		return this;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public DataHistoryItem setTargetUrl(String target) {
		this.targetUrl = target;
		return this;
	}

	public ZonedDateTime getActivityDatetime() {
		return activityDatetime;
	}

	public DataHistoryItem setActivityDatetime(ZonedDateTime activityDatetime) {
		this.activityDatetime = activityDatetime;
		return this;
	}

	/**
	 * Hashes only the id, matching equals, so changing other fields leaves an item's place in hash
	 * sets unchanged.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataHistoryItem other = (DataHistoryItem) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getSobject() {
		return sobject;
	}

	public DataHistoryItem setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	/**
	 * A null target type gives false, because equalsIgnoreCase returns false for null.
	 */
	public boolean isFile() {
		return "file".equalsIgnoreCase(targetType);
	}
}
