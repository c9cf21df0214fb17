/*
 * One compared value: the connection, user and entity it belongs to, plus the raw value. It also
 * has a key combining those three and a display string, both computed on first use and then
 * cached.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.renrotix.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.renrotix.internal.connection.Connection;

public class CompareUsersItem {
	private Connection connection;
	private String userId;
	private String entityKey;
	private Object value;
	private String itemKey;
	private String stringValue;
	
	public CompareUsersItem(Connection connection, String userId, String entityKey,  Object value) {
		this.connection = connection;
		this.userId = userId;
		this.entityKey = entityKey;
		this.value = value;
	}

	public Connection getConnection() {
		return connection;
	}

	public CompareUsersItem setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public CompareUsersItem setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public CompareUsersItem setEntityKey(String entityKey) {
		this.entityKey = entityKey;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public CompareUsersItem setValue(Object value) {
		this.value = value;
		return this;
	}
	
	/**
	 * The key is built once and cached, so later calls to setConnection, setUserId or setEntityKey
	 * do not change it; connection id "c1", user "u1" and entity "Account" give "c1-u1-Account".
	 */
	public String getItemKey() {
		if (itemKey == null) {
			itemKey = connection.getId() + "-" + userId + "-" + entityKey;
		}
		return itemKey;
	}
	
	/**
	 * Cached like the key, so a setValue call after the first read still returns the old text.
	 */
	public String getStringValue() {
		if (stringValue == null) {
			stringValue = calculateStringValue();
		}
		return stringValue; 
	}

	/**
	 * A null value becomes an empty string, an access object gives its access code, and any other
	 * value gives its toString.
	 */
	private String calculateStringValue() {
		if (this.value == null) {
			return "";
		} else if (value instanceof CompareUsersBaseAccess) {
			return ((CompareUsersBaseAccess)value).getAccessCode();
		} else {
			return value.toString();
		}
	}
}
