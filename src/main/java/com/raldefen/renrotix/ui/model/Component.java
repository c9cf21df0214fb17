/*
 * Holds one metadata component's descriptive fields, filled through setters or through JSON
 * mapping via the no-argument constructor. Its connection is resolved on demand: a direct
 * connection provider wins over the owning group, and with neither the connection is null.
 * getTypeLabel and getAbsoluteName build display text, falling back to the group's type and to the
 * bare full name. The group and the provider are transient and their getters are JSON-ignored, so
 * after reading, ComponentGroup.wireUpHierarchy must reattach each component through
 * wireUpHierarchy.
 */
package com.raldefen.renrotix.ui.model;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.model.ComponentType;
import com.raldefen.renrotix.internal.model.ManageableState;
import com.raldefen.renrotix.ui.editor.ConnectionProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * A metadata component of a connection (object, profile, custom label...), as listed by the
 * metadata API. It belongs to a ComponentGroup, or directly to a connection provider, which gives
 * its connection.
 */
public class Component extends RemoteDetailsObject implements ConnectionProvider {

	private String id;
	private String fullName;
	private String label;
	private String fileName;
	private ComponentType type;
	private String namespacePrefix;
	private ManageableState manageableState;
	private String createdById;
	private String createdByName;
	private Date createdDate;
	private String lastModifiedById;
	private String lastModifiedByName;
	private Date lastModifiedDate;
	private boolean serverRefreshed;
	/**
	 * Not part of the component's stored form; it is set again through setGroup or
	 * wireUpHierarchy.
	 */
	private transient ComponentGroup group;
	/**
	 * Set only by the provider constructor; when present it overrides the group in getConnection.
	 */
	private transient ConnectionProvider connProvider;

	/**
	 * Leaves every field null, so the connection and the full name stay null until they are set.
	 */
	public Component() {
	}

	public Component(ComponentGroup group, String fullName) {
		this.group = group;
		this.fullName = fullName;
	}

	public Component(ConnectionProvider connProvider, String fullName) {
		this.connProvider = connProvider;
		this.fullName = fullName;
	}

	@Override
	@JsonIgnore
	public Connection getConnection() {
		// A component built with a provider keeps that provider's connection even if setGroup is
		// called later.
		if (connProvider != null) {
			return connProvider.getConnection();
		}
		return group == null ? null : group.getConnection();
	}

	/**
	 * Plain components carry no details beyond what the list call returned.
	 */
	@Override
	public boolean isDetailsAvailable() {
		return false;
	}

	/**
	 * ComponentGroup.wireUpHierarchy calls this for each of its components after storing its own
	 * connection.
	 */
	public void wireUpHierarchy(ComponentGroup group) {
		setGroup(group);
	}

	/**
	 * The label defaults to the last part of the full name, e.g. "Account.Industry" gives
	 * "Industry".
	 */
	public void deriveNameFromFullName() {
		// A non-blank label is kept as it is, and a full name without a dot is used whole, e.g.
		// "Account" stays "Account".
		if (StringUtils.isBlank(label) && fullName != null) {
			label = fullName.contains(".") ? StringUtils.substringAfterLast(fullName, ".") : fullName;
		}
	}

	public String getTypeLabel() {
		// The component's own type comes first, then the group's. A component without a type in an
		// objects group therefore shows that group's type label, and with neither type the text is
		// "Component".
		ComponentType compType = type != null ? type : (group != null ? group.getType() : null);
		return compType == null ? "Component" : compType.getLabel();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The full name qualified by the connection's name, unique across connections. */
	public String getAbsoluteName() {
		// E.g. a connection named "Dev" and the full name "Account" give "Dev.Account"; without a
		// connection the result is just "Account".
		Connection conn = getConnection();
		return conn == null ? getFullName() : conn.getName() + "." + getFullName();
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public ComponentType getType() {
		return type;
	}

	public void setType(ComponentType type) {
		this.type = type;
	}

	public String getNamespacePrefix() {
		return namespacePrefix;
	}

	public void setNamespacePrefix(String namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}

	public ManageableState getManageableState() {
		return manageableState;
	}

	public void setManageableState(ManageableState manageableState) {
		this.manageableState = manageableState;
	}

	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	public String getCreatedByName() {
		return createdByName;
	}

	public void setCreatedByName(String createdByName) {
		this.createdByName = createdByName;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getLastModifiedById() {
		return lastModifiedById;
	}

	public void setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
	}

	public String getLastModifiedByName() {
		return lastModifiedByName;
	}

	public void setLastModifiedByName(String lastModifiedByName) {
		this.lastModifiedByName = lastModifiedByName;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public boolean isServerRefreshed() {
		return serverRefreshed;
	}

	public void setServerRefreshed(boolean serverRefreshed) {
		this.serverRefreshed = serverRefreshed;
	}

	@JsonIgnore
	public ComponentGroup getGroup() {
		return group;
	}

	public void setGroup(ComponentGroup group) {
		this.group = group;
	}

	@Override
	public String toString() {
		// Null for a component made with the no-argument constructor until setFullName is called.
		return getFullName();
	}
}
