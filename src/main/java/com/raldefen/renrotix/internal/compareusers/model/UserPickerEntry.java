package com.raldefen.renrotix.internal.compareusers.model;

import java.util.Objects;

/**
 * A user remembered in the user picker history: connection id, name and username. Identity is
 * the connection id and username.
 */
public class UserPickerEntry {
	private String connectionId;
	private String name;
	private String username;

	public UserPickerEntry() {
	}

	public UserPickerEntry(String connectionId, String name, String username) {
		this.connectionId = connectionId;
		this.name = name;
		this.username = username;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int hashCode() {
		return Objects.hash(connectionId, username);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		UserPickerEntry other = (UserPickerEntry) obj;
		return Objects.equals(connectionId, other.connectionId) && Objects.equals(username, other.username);
	}
}
