/*
 * Plain data object for the settings file. SettingsService owns the one live instance and writes
 * it whole after every change. A newly constructed object has false flags, null strings and date,
 * a new DevSettings and an empty ordered map. SettingsService uses exactly that object when no
 * file can be read.
 */
package com.raldefen.renrotix.internal.settings.model;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The application settings kept in rfcommon/settings/app_settings.json. version is the release
 * that last wrote the file.
 */
public class Settings {
	/**
	 * Kept as text. SettingsService turns it into a Version on load and then overwrites it with
	 * the running release.
	 */
	private String version;

	/**
	 * Together with samplePassword, this is only stored and returned here and in SettingsService;
	 * neither class checks either value.
	 */
	private String passwordSalt;
	private String samplePassword;

	private String contactFirstName;
	private String contactLastName;
	private String contactSupportEmail;

	/**
	 * Each flag records one reminder threshold independently, and all of them start false.
	 */
	private boolean licenseReminder1DaysShown;
	private boolean licenseReminder7DaysShown;
	private boolean licenseReminder15DaysShown;
	private boolean licenseReminder30DaysShown;

	private boolean consolasFontInitialized;
	/**
	 * Filled by SettingsService.setLastVersionCheckDate with the current time. Within these two
	 * classes it is read only through its getter.
	 */
	private ZonedDateTime lastVersionCheckDate;

	/**
	 * Set at construction so a new object always has one. A loaded object can still lack one, and
	 * SettingsService then supplies a new one.
	 */
	private DevSettings devSettings = new DevSettings();

	/**
	 * Free form values stored by key, e.g. JSON of dialog criteria.
	 */
	private Map<String, String> values = new LinkedHashMap<>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPasswordSalt() {
		return passwordSalt;
	}

	public void setPasswordSalt(String passwordSalt) {
		this.passwordSalt = passwordSalt;
	}

	public String getSamplePassword() {
		return samplePassword;
	}

	public void setSamplePassword(String samplePassword) {
		this.samplePassword = samplePassword;
	}

	public String getContactFirstName() {
		return contactFirstName;
	}

	public void setContactFirstName(String contactFirstName) {
		this.contactFirstName = contactFirstName;
	}

	public String getContactLastName() {
		return contactLastName;
	}

	public void setContactLastName(String contactLastName) {
		this.contactLastName = contactLastName;
	}

	public String getContactSupportEmail() {
		return contactSupportEmail;
	}

	public void setContactSupportEmail(String contactSupportEmail) {
		this.contactSupportEmail = contactSupportEmail;
	}

	public boolean isLicenseReminder1DaysShown() {
		return licenseReminder1DaysShown;
	}

	public void setLicenseReminder1DaysShown(boolean licenseReminder1DaysShown) {
		this.licenseReminder1DaysShown = licenseReminder1DaysShown;
	}

	public boolean isLicenseReminder7DaysShown() {
		return licenseReminder7DaysShown;
	}

	public void setLicenseReminder7DaysShown(boolean licenseReminder7DaysShown) {
		this.licenseReminder7DaysShown = licenseReminder7DaysShown;
	}

	public boolean isLicenseReminder15DaysShown() {
		return licenseReminder15DaysShown;
	}

	public void setLicenseReminder15DaysShown(boolean licenseReminder15DaysShown) {
		this.licenseReminder15DaysShown = licenseReminder15DaysShown;
	}

	public boolean isLicenseReminder30DaysShown() {
		return licenseReminder30DaysShown;
	}

	public void setLicenseReminder30DaysShown(boolean licenseReminder30DaysShown) {
		this.licenseReminder30DaysShown = licenseReminder30DaysShown;
	}

	public boolean isConsolasFontInitialized() {
		return consolasFontInitialized;
	}

	public void setConsolasFontInitialized(boolean consolasFontInitialized) {
		this.consolasFontInitialized = consolasFontInitialized;
	}

	public ZonedDateTime getLastVersionCheckDate() {
		return lastVersionCheckDate;
	}

	public void setLastVersionCheckDate(ZonedDateTime lastVersionCheckDate) {
		this.lastVersionCheckDate = lastVersionCheckDate;
	}

	public DevSettings getDevSettings() {
		return devSettings;
	}

	public void setDevSettings(DevSettings devSettings) {
		this.devSettings = devSettings;
	}

	/**
	 * There is no setter, so callers change the live map returned here. Being a LinkedHashMap, it
	 * keeps keys in the order they were first added.
	 */
	public Map<String, String> getValues() {
		return values;
	}
}
