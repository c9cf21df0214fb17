/*
 * Describes one list view by label, id and developer name, and sorts by label ignoring case.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;

public class ListView implements JsonSerializable, Comparable<ListView> {

	private String label;
	private String id;
	private String developerName;

	/**
	 * Transient, so the query is kept only in memory and left out when the view is serialized.
	 */
	private transient String soql;

	public String getLabel() {
		return label;
	}

	public ListView setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getId() {
		return id;
	}

	public ListView setId(String id) {
		this.id = id;
		return this;
	}

	public String getDeveloperName() {
		return developerName;
	}

	public ListView setDeveloperName(String developerName) {
		this.developerName = developerName;
		return this;
	}

	@Override
	public int compareTo(ListView o) {
		// Compares labels alone, so two views with the same label but different ids sort as equal.
		return Dtils.compareStringsIgnoreCase(getLabel(), o.getLabel());
	}

	public String getSoql() {
		return soql;
	}

	public ListView setSoql(String soql) {
		this.soql = soql;
		return this;
	}

}
