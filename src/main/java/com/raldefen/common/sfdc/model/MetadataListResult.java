/*
 * Collects listed components for one or more requests together with the connection they came from.
 * addAll appends to the current list, while setComponents replaces the list object itself, so
 * later addAll calls write into whatever list was passed in.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.sfdc.SfdcConn;

import java.util.ArrayList;
import java.util.List;

/**
 * Components returned for one or more list requests, with the connection they were listed from.
 */
public class MetadataListResult {
	private SfdcConn connection;
	private List<MetadataResource> components = new ArrayList<>();

	public MetadataListResult addAll(List<MetadataResource> resources) {
		components.addAll(resources);
		return this;
	}

	public SfdcConn getConnection() {
		return connection;
	}

	public List<MetadataResource> getComponents() {
		return components;
	}

	public MetadataListResult setConnection(SfdcConn connection) {
		this.connection = connection;
		return this;
	}

	public MetadataListResult setComponents(List<MetadataResource> components) {
		this.components = components;
		return this;
	}
}
