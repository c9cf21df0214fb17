package com.raldefen.renrotix.ui.model;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.model.ComponentType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The components of one type (objects, custom labels...) of a connection, plus free-form
 * attributes that jobs attach to it (e.g. "Translations").
 */
public class ComponentGroup extends RemoteDetailsObject {

	private final ComponentType type;
	private List<? extends Component> components;
	private boolean serverRefreshed;
	private transient Connection connection;
	private transient Map<String, Object> attributes = new HashMap<>();

	public ComponentGroup(ComponentType type) {
		this.type = type;
	}

	public ComponentType getType() {
		return type;
	}

	public boolean isObjectsGroup() {
		return type == ComponentType.OBJECTS;
	}

	public List<? extends Component> getComponents() {
		return components;
	}

	public void setComponents(List<? extends Component> components) {
		this.components = components;
	}

	/**
	 * Details are the component list, so they are available once it has been read.
	 */
	@Override
	public boolean isDetailsAvailable() {
		return components != null;
	}

	@JsonIgnore
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Binds the group to the connection and each component to the group.
	 */
	public void wireUpHierarchy(Connection connection) {
		this.connection = connection;
		if (components != null) {
			components.forEach(comp -> comp.wireUpHierarchy(this));
		}
	}

	public boolean isServerRefreshed() {
		return serverRefreshed;
	}

	public void setServerRefreshed(boolean serverRefreshed) {
		this.serverRefreshed = serverRefreshed;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * A group is identified by its type and the name of its connection.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(type, connection == null ? null : connection.getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ComponentGroup)) {
			return false;
		}
		ComponentGroup other = (ComponentGroup) obj;
		return type == other.type && Objects.equals(connection == null ? null : connection.getName(),
				other.connection == null ? null : other.connection.getName());
	}
}
