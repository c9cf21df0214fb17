package com.raldefen.common.sfdc.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of the Organization record. orgType holds the OrganizationType text, e.g. "Developer Edition".
 */
@Getter
@Setter
@Accessors(chain = true)
public class OrgInfo {
	private String id;
	private String name;
	private String instance;
	private String namespace;
	private String orgType;
	private String timezoneId;
	private String defaultLocaleId;
	private String languageLocaleId;
	private Boolean readonly;
	private Boolean sandbox;
}
