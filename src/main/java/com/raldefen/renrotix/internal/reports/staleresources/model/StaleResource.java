/*
 * Holds one row of the stale resources report. A row carries its identity (id, name, namespace,
 * label and folder), who created and last modified it and when, and its last-used and
 * last-activity times. Each setter returns the object, so rows can be built by chaining.
 * getUILabel returns the same label as getLabel, so display code that goes through UILabelProvider
 * shows that label.
 */
package com.raldefen.renrotix.internal.reports.staleresources.model;

import com.raldefen.common.core.utils.UILabelProvider;

import java.time.ZonedDateTime;

public class StaleResource implements UILabelProvider {
	private String id;
	private String namespace;
	private String label;
	private String name;
	private String folder;

	/**
	 * The created and modified dates are ZonedDateTime values, so each time keeps its zone. The
	 * report table shows the creators, modifiers and their dates as separate columns.
	 */
	private String createdBy;
	private ZonedDateTime createdDate;
	private String modifiedBy;
	private ZonedDateTime modifiedDate;
	private ZonedDateTime lastUsedDate;
	/**
	 * This field is kept alongside lastUsedDate, but the report table has a column only for
	 * lastUsedDate.
	 */
	private ZonedDateTime lastActivityDate;
	/**
	 * Returns the raw label field, so the result is null whenever the label was never set.
	 */
	@Override
	public String getUILabel() {
		return label;
	}
	public String getLabel() {
		return label;
	}
	public String getId() {
		return id;
	}
	public StaleResource setId(String id) {
		this.id = id;
		return this;
	}
	public String getName() {
		return name;
	}
	public StaleResource setName(String name) {
		this.name = name;
		return this;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public StaleResource setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
		return this;
	}
	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}
	public StaleResource setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}
	public String getModifiedBy() {
		return modifiedBy;
	}
	public StaleResource setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
		return this;
	}
	public ZonedDateTime getModifiedDate() {
		return modifiedDate;
	}
	public StaleResource setModifiedDate(ZonedDateTime modifiedDate) {
		this.modifiedDate = modifiedDate;
		return this;
	}
	public ZonedDateTime getLastUsedDate() {
		return lastUsedDate;
	}
	public StaleResource setLastUsedDate(ZonedDateTime lastUsedDate) {
		this.lastUsedDate = lastUsedDate;
		return this;
	}
	public ZonedDateTime getLastActivityDate() {
		return lastActivityDate;
	}
	public StaleResource setLastActivityDate(ZonedDateTime lastActivityDate) {
		this.lastActivityDate = lastActivityDate;
		return this;
	}
	public String getNamespace() {
		return namespace;
	}
	public StaleResource setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}
	public String getFolder() {
		return folder;
	}
	public StaleResource setFolder(String folder) {
		this.folder = folder;
		return this;
	}
	
	
}
