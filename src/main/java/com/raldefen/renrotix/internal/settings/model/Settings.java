package com.raldefen.renrotix.internal.settings.model;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The application settings kept in rfcommon/settings/app_settings.json. version is the release
 * that last wrote the file.
 */
@Getter
@Setter
public class Settings {
	private String version;

	private String passwordSalt;
	private String samplePassword;

	private String contactFirstName;
	private String contactLastName;
	private String contactSupportEmail;

	private boolean licenseReminder1DaysShown;
	private boolean licenseReminder7DaysShown;
	private boolean licenseReminder15DaysShown;
	private boolean licenseReminder30DaysShown;

	private boolean consolasFontInitialized;
	private ZonedDateTime lastVersionCheckDate;

	private DevSettings devSettings = new DevSettings();

	/**
	 * Free form values stored by key, e.g. JSON of dialog criteria.
	 */
	private Map<String, String> values = new LinkedHashMap<>();
}
