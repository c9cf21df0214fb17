/*
 * Base holder for a metadata item: id, name, namespace, creator and last-modifier ids, names and
 * timestamps, plus a connection. Every setter returns this, so values can be chained while
 * building an item, and RecordTypeInfo and RfValidationRule extend it. The connection field is
 * transient and is kept alongside a plain connectionId. After Java deserialization only the id
 * remains, and getConnection returns null until setConnection is called again.
 */
package com.raldefen.renrotix.internal.connection.model.sobject;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;

import java.time.ZonedDateTime;

public class Component implements ConnectionProvider {

	/**
	 * Identifies the connection by id, so the link survives serialization where the transient
	 * connection does not.
	 */
	private String connectionId;
	private String id;
	private String name;
	private String namespace;
	private String createdById;
	private String createdByName;
	private ZonedDateTime createdDate;
	private String lastModifiedById;
	private String lastModifiedByName;
	private ZonedDateTime lastModifiedDate;

	private transient Connection connection;

	public String getId() {
		return id;
	}
	public Component setId(String id) {
		this.id = id; return this;
	}
	public String getName() {
		return name;
	}
	public Component setName(String name) {
		this.name = name; return this;
	}
	public String getCreatedById() {
		return createdById;
	}
	public Component setCreatedById(String createdById) {
		this.createdById = createdById; return this;
	}
	public String getCreatedByName() {
		return createdByName;
	}
	public Component setCreatedByName(String createdByName) {
		this.createdByName = createdByName; return this;
	}
	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}
	public Component setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate; return this;
	}
	public String getLastModifiedById() {
		return lastModifiedById;
	}
	public Component setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById; return this;
	}
	public String getLastModifiedByName() {
		return lastModifiedByName;
	}
	public Component setLastModifiedByName(String lastModifiedByName) {
		this.lastModifiedByName = lastModifiedByName; return this;
	}
	public ZonedDateTime getLastModifiedDate() {
		return lastModifiedDate;
	}
	public Component setLastModifiedDate(ZonedDateTime lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate; return this;
	}
	public String getNamespace() {
		return namespace;
	}
	public Component setNamespace(String namespace) {
		this.namespace = namespace; return this;
	}
	
	/**
	 * Satisfies ConnectionProvider by returning the transient field as set, with no lookup from
	 * connectionId.
	 */
	@Override
	public Connection getConnection() {
		return connection;
	}
	public Component setConnection(Connection connection) {
		this.connection = connection;return this;
	}
	public String getConnectionId() {
		return connectionId;
	} 
	public Component setConnectionId(String connId) {
		this.connectionId = connId;return this;
	}
	
}
