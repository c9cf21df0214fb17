/*
 * Holds the explorer search scope as two enum levels: how deep object search goes and whether
 * metadata is searched. The setters return this so they can be chained, and the class can be
 * serialised to JSON. Defaults are the objects level and all metadata.
 */
package com.raldefen.renrotix.internal.view.explorer.model;

import com.raldefen.common.core.json.JsonSerializable;

public class ExplorerSearchSettings implements JsonSerializable {
	
	private ExplorerObjectSearchLevelType objectSearchLevel = ExplorerObjectSearchLevelType.objects;
	private ExplorerMetadataSearchLevelType metadataSearchLevel = ExplorerMetadataSearchLevelType.all;

	public ExplorerObjectSearchLevelType getObjectSearchLevel() {
		return objectSearchLevel;
	}

	public ExplorerSearchSettings setObjectSearchLevel(ExplorerObjectSearchLevelType objectSearchLevel) {
		this.objectSearchLevel = objectSearchLevel;
		return this;
	}

	public ExplorerMetadataSearchLevelType getMetadataSearchLevel() {
		return metadataSearchLevel;
	}

	public ExplorerSearchSettings setMetadataSearchLevel(ExplorerMetadataSearchLevelType metadataSearchLevel) {
		this.metadataSearchLevel = metadataSearchLevel;
		return this;
	}
	
	/**
	 * Whether fields and relationships are searched is decided entirely by the object level enum.
	 */
	public boolean isSearchFields() {
		return objectSearchLevel.isSearchFields();
	}

	public boolean isSearchRels() {
		return objectSearchLevel.isSearchRels();
	}

	/**
	 * Metadata is searched only at level all; any other level, including null, gives false.
	 */
	public boolean isSearchMetadata() {
		if (metadataSearchLevel == ExplorerMetadataSearchLevelType.all)
			return true;
		return false;
	}
}
