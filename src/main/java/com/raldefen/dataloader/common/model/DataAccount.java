/*
 * Holds one outside data account: its name, type, username, free-form details and creation and
 * update times. All but the id are set through chained setters that return this, and none of them
 * is checked or defaulted.
 */
package com.raldefen.dataloader.common.model;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * An account of an outside data service (e.g. a Google account) saved in the workspace. The id is
 * generated once and keys the stored credentials.
 */
public class DataAccount {
	/**
	 * Drawn from a random UUID when the object is made and has no setter, so it stays the same for
	 * the object's life.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;
	private DataAccountType type;
	private String username;
	private String details;
	/**
	 * Neither timestamp is filled here; both stay null until a caller sets them.
	 */
	private ZonedDateTime createdAt;
	private ZonedDateTime updatedAt;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public DataAccount setName(String name) {
		this.name = name;
		return this;
	}

	public DataAccountType getType() {
		return type;
	}

	public DataAccount setType(DataAccountType type) {
		this.type = type;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public DataAccount setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getDetails() {
		return details;
	}

	public DataAccount setDetails(String details) {
		this.details = details;
		return this;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public DataAccount setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public ZonedDateTime getUpdatedAt() {
		return updatedAt;
	}

	public DataAccount setUpdatedAt(ZonedDateTime updatedAt) {
		this.updatedAt = updatedAt;
		return this;
	}
}
