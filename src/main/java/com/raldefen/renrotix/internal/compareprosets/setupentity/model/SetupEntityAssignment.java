/*
 * Models one link between a setup entity and a proset by their ids, plus a deleted flag, collected
 * save error messages and the owning connection. Setters return this so calls can be chained.
 * deepClone copies through JsonMapper and then sets the connection on the copy directly, because
 * that field is transient.
 */
package com.raldefen.renrotix.internal.compareprosets.setupentity.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;
import java.util.List;

public class SetupEntityAssignment {
	public SetupEntityAssignment() {
	}

	/**
	 * The argument order is setup entity id first and proset id second, which is the reverse of
	 * the assignment order in the body.
	 */
	public SetupEntityAssignment(String setupEntityId, String prosetId) {
		this.prosetId = prosetId;
		this.setupEntityId = setupEntityId;
	}

	public SetupEntityAssignment(String id, String setupEntityId, String prosetId) {
		this.id = id;
		this.prosetId = prosetId;
		this.setupEntityId = setupEntityId;
	}

	private String prosetId;
	private String setupEntityId;
	private String id;
	private boolean deleted;
	/**
	 * Starts empty, so a fresh assignment reports isErrored false until messages are added.
	 */
	private List<String> errors = new ArrayList<>();

	public String getProsetId() {
		return prosetId;
	}

	public SetupEntityAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}

	public String getSetupEntityId() {
		return setupEntityId;
	}

	public SetupEntityAssignment setSetupEntityId(String permSetId) {
		this.setupEntityId = permSetId;
		return this;
	}

	public String getId() {
		return id;
	}

	public SetupEntityAssignment setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public SetupEntityAssignment setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public SetupEntityAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	/**
	 * True as soon as at least one error message is present.
	 */
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public void clearErrors() {
		errors.clear();
	}

	public Connection getConnection() {
		return connection;
	}

	public SetupEntityAssignment setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * Marked transient, so it is excluded from Java serialization and from any serializer that
	 * honours the modifier.
	 */
	private transient Connection connection;

	/**
	 * The clone shares the same Connection instance as the original rather than a copy of it.
	 */
	public SetupEntityAssignment deepClone() {
		SetupEntityAssignment newThis = JsonMapper.INSTANCE.deepClone(this);
		newThis.setConnection(connection);
		return newThis;
	}
}
