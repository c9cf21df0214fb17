/*
 * Data handed to the HTML schema report: org name, username, creation time and the list of object
 * details. The setters return this so calls can be chained. createdAt is set when the instance is
 * built, so the report's time is its construction time unless setCreatedAt replaces it.
 */
package com.raldefen.renrotix.internal.schemareport.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SchemaReportHtmlOverview implements JsonSerializable {

	private Date createdAt = new Date();
	private String orgName;
	private String username;
	private List<SobjectDetails> sobjects = new ArrayList<>();
	
	public List<SobjectDetails> getSobjects() {
		return sobjects;
	}

	public SchemaReportHtmlOverview setSobjects(List<SobjectDetails> objects) {
		this.sobjects = objects;
		return this;
	}
	
	/**
	 * Appends to the current list, which after setSobjects is the caller's own list.
	 */
	public SchemaReportHtmlOverview addSobject(SobjectDetails object) {
		this.sobjects.add(object);
		return this;
	}

	public String getOrgName() {
		return orgName;
	}

	public SchemaReportHtmlOverview setOrgName(String orgName) {
		this.orgName = orgName;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public SchemaReportHtmlOverview setUsername(String username) {
		this.username = username;
		return this;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public SchemaReportHtmlOverview setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
		return this;
	}
}
