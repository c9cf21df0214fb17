package com.raldefen.common.sfdc.model;

import com.raldefen.common.sfdc.SfdcConn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Components returned for one or more list requests, with the connection they were listed from.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MetadataListResult {
	private SfdcConn connection;
	private List<MetadataResource> components = new ArrayList<>();

	public MetadataListResult addAll(List<MetadataResource> resources) {
		components.addAll(resources);
		return this;
	}
}
