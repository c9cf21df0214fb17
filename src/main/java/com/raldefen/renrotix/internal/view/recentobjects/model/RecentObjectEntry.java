/*
 * Holds one recently accessed object for a connection: the object's name, its label and when it
 * was accessed. Each setter returns this, so calls can be chained. Equality and hashing use only
 * the connection id and object name. Two entries for the same object on the same connection are
 * therefore equal even when their label or access time differ.
 */
package com.raldefen.renrotix.internal.view.recentobjects.model;

import java.time.ZonedDateTime;

public class RecentObjectEntry {
	private String connectionId;
	private String sobjectName;
	private String sobjectLabel;
	private ZonedDateTime accessedAt;

	public ZonedDateTime getAccessedAt() {
		return accessedAt;
	}
	public RecentObjectEntry setAccessedAt(ZonedDateTime accessedAt) {
		this.accessedAt = accessedAt;
		return this;
	}
	public String getConnectionId() {
		return connectionId;
	}
	public RecentObjectEntry setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}
	public String getSobjectName() {
		return sobjectName;
	}
	public RecentObjectEntry setSobjectName(String sobject) {
		this.sobjectName = sobject;
		return this;
	}
	public String getSobjectLabel() {
		return sobjectLabel;
	}
	public RecentObjectEntry setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, so an entry with both fields null hashes to 31 * (31 * 1 + 0) + 0 =
		// 961.
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + ((sobjectName == null) ? 0 : sobjectName.hashCode());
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
		RecentObjectEntry other = (RecentObjectEntry) obj;
		// Null-safe comparison: two null connection ids count as equal, and a null never equals a
		// non-null value.
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		}
		else if (!connectionId.equals(other.connectionId))
			return false;
		if (sobjectName == null) {
			if (other.sobjectName != null)
				return false;
		}
		else if (!sobjectName.equals(other.sobjectName))
			return false;
		return true;
	}
}
