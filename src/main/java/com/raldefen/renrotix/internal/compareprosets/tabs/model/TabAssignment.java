/*
 * Mutable record of one tab assigned to one proset, with a default-on flag, a deleted flag and a
 * list of error messages. Setters return this so calls can be chained. An assignment counts as
 * errored whenever its error list is non-empty. deepClone copies the data through a JSON round
 * trip and then puts the same connection back on the copy.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.renrotix.internal.connection.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This model class to maintain tab assign related data
 *
 */
public class TabAssignment {
	/**
	 * Transient, and deepClone sets it on the copy by hand after cloning, so the original and the
	 * clone share one connection.
	 */
	private transient Connection connection;
	
	private String id;
	private String prosetId;
	private String tabName;
	private boolean deleted;
	private boolean defaultOn; // If it is false default off
	private List<String> errors = new ArrayList<>(); 
	
	public TabAssignment() {
	}

	/**
	 * Leaves id null, for an assignment that has no id yet.
	 */
	public TabAssignment(String tabName, String prosetId, boolean defaultOn) {
		this(null, tabName, prosetId, defaultOn);
	}
	
	public TabAssignment(String id, String tabName, String prosetId, boolean defaultOn) {
		this.id = id;
		this.prosetId = prosetId;
		this.tabName = tabName;
		this.defaultOn = defaultOn;
	}
	
	public String getProsetId() {
		return prosetId;
	}

	public TabAssignment setProsetId(String assigneeId) {
		this.prosetId = assigneeId;
		return this;
	}

	public String getTabName() {
		return tabName;
	}

	public TabAssignment setTabName(String tabName) {
		this.tabName = tabName;
		return this;
	}

	public String getId() {
		return id;
	}

	public TabAssignment setId(String id) {
		this.id = id;
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public TabAssignment setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * The list is stored as given, not copied; it must not be null, since isErrored and
	 * clearErrors call it directly.
	 */
	public TabAssignment setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}
	
	/**
	 * True as soon as one error message is present; clearErrors empties the same list and makes
	 * this false again.
	 */
	public boolean isErrored() {
		return !this.errors.isEmpty();
	}
	
	public void clearErrors() {
		this.errors.clear();
	}

	public Connection getConnection() {
		return connection;
	}

	public TabAssignment setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * The copy's error list is built by the clone, so clearing errors on the copy leaves the
	 * original's errors in place.
	 */
	public TabAssignment deepClone() {
		TabAssignment newThis = JsonMapper.INSTANCE.deepClone(this);
		newThis.setConnection(connection);
		return newThis;
	}
	public boolean isDefaultOn() {
		return defaultOn;
	}

	public TabAssignment setDefaultOn(boolean defaultOn) {
		this.defaultOn = defaultOn;
		return this;
	}
}
