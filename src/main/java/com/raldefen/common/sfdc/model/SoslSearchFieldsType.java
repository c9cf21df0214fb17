package com.raldefen.common.sfdc.model;

/**
 * Field groups a SOSL search can look in ("FIND ... IN ALL FIELDS").
 */
public enum SoslSearchFieldsType {
	all_fields("ALL FIELDS"), name_fields("NAME FIELDS"), email_fields("EMAIL FIELDS"), phone_fields("PHONE FIELDS");

	private final String soslKeyword;

	SoslSearchFieldsType(String soslKeyword) {
		this.soslKeyword = soslKeyword;
	}

	public String getSoslKeyword() {
		return soslKeyword;
	}
}
