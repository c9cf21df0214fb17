/*
 * Holds the outcome of describing an org's metadata: the types it offers, its namespace, whether
 * tests are required, whether partial saves are allowed, and when the description was retrieved.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.sfdc.model.MetadataType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DescribeMetadataResult {

	/**
	 * Null until setRetrievedAt is called, unlike the timestamps in MetadataList, which default to
	 * now.
	 */
	private ZonedDateTime retrievedAt;

	private String orgNamespace;
	private boolean testRequired;
	private boolean partialSaveAllowed;
	private List<MetadataType> types = new ArrayList<>();

	public List<MetadataType> getTypes() {
		return types;
	}

	/**
	 * Stores the given list as it is. Passing null makes isSupported throw a NullPointerException.
	 */
	public DescribeMetadataResult setTypes(List<MetadataType> list) {
		this.types = list;
		return this;
	}

	public String getOrgNamespace() {
		return orgNamespace;
	}

	public DescribeMetadataResult setOrgNamespace(String orgNamespace) {
		this.orgNamespace = orgNamespace;
		return this;
	}

	public boolean isTestRequired() {
		return testRequired;
	}

	public DescribeMetadataResult setTestRequired(boolean testRequired) {
		this.testRequired = testRequired;
		return this;
	}

	public boolean isPartialSaveAllowed() {
		return partialSaveAllowed;
	}

	public DescribeMetadataResult setPartialSaveAllowed(boolean partialSaveAllowed) {
		this.partialSaveAllowed = partialSaveAllowed;
		return this;
	}

	public ZonedDateTime getRetrievedAt() {
		return retrievedAt;
	}

	public DescribeMetadataResult setRetrievedAt(ZonedDateTime refreshedAt) {
		this.retrievedAt = refreshedAt;
		return this;
	}

	/**
	 * Relies on MetadataType equals and scans the types one by one.
	 */
	public boolean isSupported(MetadataType componentType) {
		return this.types.contains(componentType);
	}
}
