/*
 * Holds the components of one metadata type, optionally scoped to one folder, together with when
 * the list was retrieved and saved. Both timestamps default to the moment of construction.
 * Components live in a list, and getComponent looks them up by full name through a lazily built
 * case-insensitive map. addOrUpdate replaces an equal component by moving it to the end of the
 * list, then drops the map so the next lookup rebuilds it.
 */
package com.raldefen.renrotix.internal.connection.metadata.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetadataList {

	private ZonedDateTime retrievedAt = ZonedDateTime.now();
	private ZonedDateTime savedAt = ZonedDateTime.now();
	private MetadataType type;
	private String folder;
	private List<MetadataResource> components = new ArrayList<MetadataResource>();
	/**
	 * Case-insensitive index by full name, built on first lookup and left out of serialized form.
	 * Only setComponents and addOrUpdate clear it, so components added later through add are not
	 * seen by getComponent once the index exists.
	 */
	private transient Map<String, MetadataResource> componentsMap;

	public MetadataList() {
	}

	/**
	 * Stores the given list itself rather than a copy, so later add and addOrUpdate calls also
	 * change the caller's list.
	 */
	public MetadataList(MetadataType type, String folder, List<MetadataResource> resources) {
		this.type = type;
		this.folder = folder;
		this.components = resources;
	}

	public ZonedDateTime getRetrievedAt() {
		return retrievedAt;
	}

	public MetadataList setRetrievedAt(ZonedDateTime refreshedAt) {
		this.retrievedAt = refreshedAt;
		return this;
	}

	public List<MetadataResource> getComponents() {
		return components;
	}

	public MetadataList setComponents(List<MetadataResource> components) {
		this.components = components;
		this.componentsMap = null;
		return this;
	}

	public void add(MetadataResource comp) {
		components.add(comp);
	}

	public MetadataType getType() {
		return type;
	}

	public MetadataList setType(MetadataType componentType) {
		this.type = componentType;
		return this;
	}

	public String getFolder() {
		return folder;
	}

	public MetadataList setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public MetadataList addOrUpdate(MetadataResource comp) {
		// Removes only the first entry that is equal under MetadataResource equals. A component
		// that is not yet present is simply appended.
		components.remove(comp);
		components.add(comp);
		componentsMap = null;
		return this;
	}

	public ZonedDateTime getSavedAt() {
		return savedAt;
	}

	public MetadataList setSavedAt(ZonedDateTime savedAt) {
		this.savedAt = savedAt;
		return this;
	}

	/**
	 * Matches ignoring case, so "Account" and "account" find the same component. If two components
	 * differ only in case, the later one in the list wins, because it is put into the map last.
	 */
	public MetadataResource getComponent(String fullName) {
		return getComponentsMap().get(fullName);
	}

	private Map<String, MetadataResource> getComponentsMap() {
		if (componentsMap == null) {
			componentsMap = Dtils.newMapIgnoreCase();
			for (MetadataResource comp : components) {
				componentsMap.put(comp.getFullName(), comp);
			}
		}
		return componentsMap;
	}

}
