package com.raldefen.renrotix.internal.compareprosets.permissions.model;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.ProsetType;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for a permission status(enabled/disabled) for a profile/permset. This contains the initial permission
 * status and updated permission status for a profile/permset. Based on these data, we show changed values in the UI 
 * and also we gather the list of changes need to be saved.
 */
public class PermissionsAssignment {
	private ProsetType prosetType;
	private String prosetId;
	private String field;
	private boolean initialValue;
	private boolean enabled;
	/**
	 * Marked transient so the connection is left out of the serialized form.
	 */
	private transient com.raldefen.renrotix.internal.connection.Connection connection;
	private List<String> errors = new ArrayList<String>();

	public PermissionsAssignment() {
	}

	/**
	 * initialValue stays false with this constructor, so enabled=true reports isUpdated() until
	 * setInitialValue is called.
	 */
	public PermissionsAssignment(ProsetType type, String prosetId, String field, boolean enabled) {
		this.prosetType = type;
		this.prosetId = prosetId;
		this.field = field;
		this.enabled = enabled;
	}

	public String getProsetId() {
		return prosetId;
	}

	public PermissionsAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public PermissionsAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	/**
	 * errors starts empty, so an assignment counts as errored only after a message has been added.
	 */
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public void clearErrors() {
		errors.clear();
	}

	public String getField() {
		return field;
	}

	public PermissionsAssignment setField(String field) {
		this.field = field;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public PermissionsAssignment setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	
	public boolean isInitialValue() {
		return initialValue;
	}

	public PermissionsAssignment setInitialValue(boolean initialValue) {
		this.initialValue = initialValue;
		return this;
	}

	/**
	 * True when the current state differs from the initial one. For example, initial false and
	 * enabled true means updated; setting enabled back to false clears it.
	 */
	public boolean isUpdated() {
		return enabled ^ initialValue;
	}

	public ProsetType getProsetType() {
		return prosetType;
	}
	
	public Connection getConnection() {
		return connection;
	}

	public PermissionsAssignment setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

}
