/*
 * Carries details of the Organization record. Setters return this, so a record can be filled in
 * one chained expression. readonly and sandbox are Boolean objects, so an unset value stays null
 * rather than false.
 */
package com.raldefen.common.sfdc.model;

/**
 * Details of the Organization record. orgType holds the OrganizationType text, e.g. "Developer Edition".
 */
public class OrgInfo {
	private String id;
	private String name;
	private String instance;
	private String namespace;
	/**
	 * The text is stored exactly as given; nothing here maps it to a fixed set of editions.
	 */
	private String orgType;
	private String timezoneId;
	private String defaultLocaleId;
	private String languageLocaleId;
	private Boolean readonly;
	private Boolean sandbox;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getOrgType() {
		return orgType;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	/**
	 * Each setter only stores its value; nothing is checked or derived, so a blank or null id is
	 * kept as given.
	 */
	public OrgInfo setId(String id) {
		this.id = id;
		return this;
	}

	public OrgInfo setName(String name) {
		this.name = name;
		return this;
	}

	public OrgInfo setInstance(String instance) {
		this.instance = instance;
		return this;
	}

	public OrgInfo setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public OrgInfo setOrgType(String orgType) {
		this.orgType = orgType;
		return this;
	}

	public OrgInfo setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
		return this;
	}

	public OrgInfo setDefaultLocaleId(String defaultLocaleId) {
		this.defaultLocaleId = defaultLocaleId;
		return this;
	}

	public OrgInfo setLanguageLocaleId(String languageLocaleId) {
		this.languageLocaleId = languageLocaleId;
		return this;
	}

	/**
	 * Passing null leaves the flag unknown, which is distinct from false.
	 */
	public OrgInfo setReadonly(Boolean readonly) {
		this.readonly = readonly;
		return this;
	}

	public OrgInfo setSandbox(Boolean sandbox) {
		this.sandbox = sandbox;
		return this;
	}
}
