/*
 * Models one profile or permission set from a connection, filled through chained setters that each
 * return this. Its identity is the pair of connection id and record id, which equals and hashCode
 * both use, so instances from different connections can share sets and maps without colliding.
 * getUILabel builds a two-line display string from the decoded label, the type label, a custom
 * marker and the license.
 */
package com.raldefen.renrotix.internal.prosetgroups.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.connection.Connection;

import java.time.ZonedDateTime;

public class Proset implements UILabelProvider {

	private String name;
	private String namespace;
	private String description;
	private String createdBy;
	private ZonedDateTime createdDate;
	private String modifiedBy;
	private ZonedDateTime modifiedDate;
	private ProsetType type;
	private boolean custom;
	private String label;
	private String id;
	private String license;
	private String permsetId;
	private String connectionId;
	private int assignedUsersTotal;
	private int assignedUsersActive;
	private String groups;
	/**
	 * Transient, so it stays out of serialized state, while connectionId still identifies the
	 * connection after the live reference is dropped.
	 */
	private transient Connection connection;

	public String getNamespace() {
		return namespace;
	}

	public Proset setNamespace(String namespacePrefix) {
		this.namespace = namespacePrefix;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public Proset setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Proset setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public Proset setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Proset setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
		return this;
	}

	public ZonedDateTime getModifiedDate() {
		return modifiedDate;
	}

	public Proset setModifiedDate(ZonedDateTime modifiedDate) {
		this.modifiedDate = modifiedDate;
		return this;
	}

	public Proset() {
	}

	/**
	 * Sets only type, name and the custom flag, leaving id and connectionId null, so all such
	 * instances compare equal to one another until ids are set.
	 */
	public Proset(ProsetType type, String name, boolean custom) {
		super();
		this.type = type;
		this.name = name;
		this.custom = custom;
	}

	public String getName() {
		return name;
	}

	public Proset setName(String name) {
		this.name = name;
		return this;
	}

	public ProsetType getType() {
		return type;
	}

	public Proset setType(ProsetType type) {
		this.type = type;
		return this;
	}

	public boolean isCustom() {
		return custom;
	}

	public Proset setCustom(boolean custom) {
		this.custom = custom;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public Proset setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getId() {
		return id;
	}

	public Proset setId(String id) {
		this.id = id;
		return this;
	}

	public String getLicense() {
		return license;
	}

	public Proset setLicense(String licenseType) {
		this.license = licenseType;
		return this;
	}

	/**
	 * A proset with no type is neither a profile nor a permset, so both checks return false rather
	 * than throwing.
	 */
	public boolean isProfile() {
		if (this.type != null && this.type.isProfile()) {
			return true;
		}

		return false;
	}

	public boolean isPermset() {
		if (this.type != null && this.type.isPermset()) {
			return true;
		}

		return false;
	}

	@Override
	public String getUILabel() {
		try {
			// Example: label Sales, type profile, not custom, license Salesforce gives Sales, a
			// newline, then (Profile* - Salesforce), assuming decoding leaves Sales unchanged. The
			// asterisk marks a non-custom set, and a blank license drops the dash part. A null
			// type throws inside the try, and the raw label is returned instead.
			String label = Dtils.urlDecode(getLabel());
			label += "\n(" + type.getLabel() + (isCustom() ? "" : "*");

			if (Dtils.isNotBlank(getLicense())) {
				label += " - " + getLicense();
			}

			label += ")";

			return label.trim();
		} catch (Exception e) {
			return this.label;
		}
	}

	public String getPermsetId() {
		return permsetId;
	}

	public Proset setPermsetId(String permsetId) {
		this.permsetId = permsetId;
		return this;
	}

	public boolean isSystemAdmin() {
		// Compares the raw, undecoded label case-insensitively against exactly two names, so
		// labels that merely contain them do not count.
		if ("System Administrator".equalsIgnoreCase(label) || "Admin".equalsIgnoreCase(label)) {
			return true;
		}

		return false;
	}

	public Connection getConnection() {
		return connection;
	}

	public Proset setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public Proset setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields that equals compares, so equal instances always hash alike;
		// name, label and type play no part.
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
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
		Proset other = (Proset) obj;
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		} else if (!connectionId.equals(other.connectionId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Shows the connection's name when a live connection is attached and otherwise falls back
		// to the stored connectionId.
		return "Proset [conn=" + (connection == null ? connectionId : connection.getName()) + ", name=" + name
				+ ", type=" + type + "]";
	}

	public int getAssignedUsersTotal() {
		return assignedUsersTotal;
	}

	public Proset setAssignedUsersTotal(int assignedUsers) {
		this.assignedUsersTotal = assignedUsers;
		return this;
	}

	public int getAssignedUsersActive() {
		return assignedUsersActive;
	}

	public Proset setAssignedUsersActive(int assignedUsersActive) {
		this.assignedUsersActive = assignedUsersActive;
		return this;
	}

	public String getGroups() {
		return groups;
	}

	public Proset setGroups(String groups) {
		this.groups = groups;
		return this;
	}

}
