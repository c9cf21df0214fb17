/*
 * Holds one authenticated org session: user and org identity, the API endpoint URLs, flags, the
 * session id, API version, timezone, OrgType and creation time. Every setter except setNewSession
 * returns this for chaining. The metadata, partner, REST and Apex URL setters pass their value
 * through normalizeUrl before storing it, while the server and tooling URLs are stored as given.
 * setNewSession refreshes only the session id from another session and leaves every other field in
 * place.
 */
package com.raldefen.renrotix.internal.connection.model;

import com.raldefen.common.sfdc.model.OrgType;

import java.time.ZonedDateTime;

public class SfdcSession {
	private String userId;
	private String orgId;
	private String orgName;
	private String displayName;
	private String firstName;
	private String lastName;
	private String email;
	private String username;
	private String userType;

	private String serverUrl;
	private String metadataUrl;
	private String toolingSoapUrl;
	private String partnerUrl;
	private String apexUrl;
	private String restUrl;
	private String toolingRestUrl;

	/**
	 * Primitive flags default to false until they are set.
	 */
	private boolean active;
	private String language;
	private String locale;
	private String instanceId;
	private boolean sandbox;
	private String sessionId;
	/**
	 * Zero until setVersion is called, since the field is primitive.
	 */
	private double version;
	private String timezoneId;

	/**
	 * Null until setOrgType is called.
	 */
	private OrgType orgType;
	
	/**
	 * Set when the object is built, so it records construction time unless setCreatedAt replaces
	 * it.
	 */
	private ZonedDateTime createdAt = ZonedDateTime.now();

	/**
	 * Defaults to true; only setHasMetadataApiAccess changes it.
	 */
	private boolean hasMetadataApiAccess = true;

	public String getSessionId() {
		return sessionId;
	}

	public SfdcSession setSessionId(String sessionId) {
		this.sessionId = sessionId;
		return this;
	}

	public double getVersion() {
		return version;
	}

	public SfdcSession setVersion(double version) {
		this.version = version;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public SfdcSession setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getOrgId() {
		return orgId;
	}

	public SfdcSession setOrgId(String orgId) {
		this.orgId = orgId;
		return this;
	}

	public String getDisplayName() {
		return displayName;
	}

	public SfdcSession setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	public String getFirstName() {
		return firstName;
	}

	public SfdcSession setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public String getLastName() {
		return lastName;
	}

	public SfdcSession setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public SfdcSession setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public SfdcSession setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getMetadataUrl() {
		return metadataUrl;
	}

	public SfdcSession setMetadataUrl(String metadataUrl) {
		// Normalized, so surrounding spaces and a trailing slash are removed before the value is
		// stored.
		this.metadataUrl = normalizeUrl(metadataUrl);
		return this;
	}

	public String getPartnerUrl() {
		return partnerUrl;
	}

	public SfdcSession setPartnerUrl(String partnerUrl) {
		this.partnerUrl = normalizeUrl(partnerUrl);
		return this;
	}

	public String getRestUrl() {
		return restUrl;
	}

	public SfdcSession setRestUrl(String restUrl) {
		this.restUrl = normalizeUrl(restUrl);
		return this;
	}

	/**
	 * Returns null for null. Otherwise it trims the value and removes at most one trailing slash:
	 * " host/services/ " becomes "host/services", but "host//" becomes "host/". A stored URL can
	 * then take a path that starts with "/" without producing a double slash.
	 */
	private String normalizeUrl(String url) {
		if (url == null)
			return url;
		url = url.trim();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public boolean isActive() {
		return active;
	}

	public SfdcSession setActive(boolean active) {
		this.active = active;
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public SfdcSession setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getLocale() {
		return locale;
	}

	public SfdcSession setLocale(String locale) {
		this.locale = locale;
		return this;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Stored as given, without normalizeUrl, so any trailing slash or whitespace stays; toString
	 * prints this value under the label instanceUrl.
	 */
	public SfdcSession setServerUrl(String instanceUrl) {
		this.serverUrl = instanceUrl;
		return this;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public SfdcSession setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public boolean isSandbox() {
		return sandbox;
	}

	public SfdcSession setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
		return this;
	}

	public String getOrgName() {
		return orgName;
	}

	public SfdcSession setOrgName(String orgName) {
		this.orgName = orgName;
		return this;
	}

	public String getApexUrl() {
		return apexUrl;
	}

	public SfdcSession setApexUrl(String apexUrl) {
		this.apexUrl = normalizeUrl(apexUrl);
		return this;
	}

	public String getUserType() {
		return userType;
	}

	public SfdcSession setUserType(String userType) {
		this.userType = userType;
		return this;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public SfdcSession setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
		return this;
	}

	@Override
	public String toString() {
		// Lists the fields in a fixed order after the prefix "LoginResponse [". The tooling URLs,
		// orgType, createdAt and the metadata-access flag are not included.
		return new StringBuilder("LoginResponse [userId=").append(userId).append(", orgId=").append(orgId)
				.append(", orgName=").append(orgName).append(", displayName=").append(displayName).append(", firstName=")
				.append(firstName).append(", lastName=").append(lastName).append(", email=").append(email)
				.append(", username=").append(username).append(", userType=").append(userType).append(", instanceUrl=")
				.append(serverUrl).append(", metadataUrl=").append(metadataUrl).append(", partnerUrl=")
				.append(partnerUrl).append(", apexUrl=").append(apexUrl).append(", restUrl=").append(restUrl)
				.append(", active=").append(active).append(", language=").append(language).append(", locale=")
				.append(locale).append(", instanceId=").append(instanceId).append(", sandbox=").append(sandbox)
				.append(", sessionId=").append(sessionId).append(", version=").append(version).append(", timezoneId=")
				.append(timezoneId).append("]").toString();
	}

	public OrgType getOrgType() {
		return orgType;
	}

	public SfdcSession setOrgType(OrgType orgType) {
		this.orgType = orgType;
		return this;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public SfdcSession setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public String getToolingSoapUrl() {
		return toolingSoapUrl;
	}

	/**
	 * Like setServerUrl, stores the URL without normalizing it; setToolingRestUrl does the same.
	 */
	public SfdcSession setToolingSoapUrl(String toolingUrl) {
		this.toolingSoapUrl = toolingUrl;
		return this;
	}

	public String getToolingRestUrl() {
		return toolingRestUrl;
	}

	public SfdcSession setToolingRestUrl(String toolingRestUrl) {
		this.toolingRestUrl = toolingRestUrl;
		return this;
	}

	public boolean isHasMetadataApiAccess() {
		return hasMetadataApiAccess;
	}

	/**
	 * Stores the argument unchanged, so passing true records that Metadata API access is
	 * available.
	 */
	public SfdcSession setHasMetadataApiAccess(boolean hasNoAccessToMetaApi) {
		this.hasMetadataApiAccess = hasNoAccessToMetaApi;
		return this;
	}

	/**
	 * Copies only the session id from newSession; identity, URLs and createdAt stay as they were.
	 * A null argument throws NullPointerException.
	 */
	public void setNewSession(SfdcSession newSession) {
		this.sessionId = newSession.getSessionId();
	}
	

}
