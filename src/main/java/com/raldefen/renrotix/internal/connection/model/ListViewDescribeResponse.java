/*
 * Holds a list view's describe result: its id, the sObject type it lists and its query text, all
 * set through chainable setters.
 */
package com.raldefen.renrotix.internal.connection.model;

public class ListViewDescribeResponse {
	private String query;
	private String sobjectType;
	private String id;

	public String getQuery() {
		return query;
	}

	public ListViewDescribeResponse setQuery(String query) {
		this.query = query;
		return this;
	}

	public String getSobjectType() {
		return sobjectType;
	}

	public ListViewDescribeResponse setSobjectType(String sobjectType) {
		this.sobjectType = sobjectType;
		return this;
	}

	public String getId() {
		return id;
	}

	public ListViewDescribeResponse setId(String id) {
		this.id = id;
		return this;
	}
}
