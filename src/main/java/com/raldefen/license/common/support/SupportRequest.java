/*
 * Request body for a support ticket, built with chained setters that each assign one field and
 * return this. The contact, license and installation fields identify the sender. The attachment
 * fields take text that is already encoded, since this class does no compressing or encoding
 * itself. Unset fields stay null.
 */
package com.raldefen.license.common.support;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * A support ticket. The logs, screenshot and workspace file tree are optional attachments, each
 * sent as a compressed, encoded string.
 */
public class SupportRequest implements JsonSerializable {
	private String subject;
	private String body;
	private String email;
	private String firstName;
	private String lastName;
	private String installationId;
	private String licenseKey;
	private String environment;
	private String version;
	/**
	 * There is one log field per source, so a sender can attach any subset of the three and leave
	 * the others null.
	 */
	private String eclipseLog;
	private String renrotixLog;
	private String realforceLog;
	/**
	 * Held as a string like the logs, so image bytes must be turned into text before setScreenshot
	 * is called.
	 */
	private String screenshot;
	/**
	 * Any of the attachment fields may be left null.
	 */
	private String workspaceFilesTree;

	public String getSubject() { return subject; }
	public SupportRequest setSubject(String subject) { this.subject = subject; return this; }

	public String getBody() { return body; }
	public SupportRequest setBody(String body) { this.body = body; return this; }

	public String getEmail() { return email; }
	public SupportRequest setEmail(String email) { this.email = email; return this; }

	public String getFirstName() { return firstName; }
	public SupportRequest setFirstName(String firstName) { this.firstName = firstName; return this; }

	public String getLastName() { return lastName; }
	public SupportRequest setLastName(String lastName) { this.lastName = lastName; return this; }

	public String getInstallationId() { return installationId; }
	public SupportRequest setInstallationId(String installationId) { this.installationId = installationId; return this; }

	public String getLicenseKey() { return licenseKey; }
	public SupportRequest setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }

	public String getEnvironment() { return environment; }
	public SupportRequest setEnvironment(String environment) { this.environment = environment; return this; }

	public String getVersion() { return version; }
	public SupportRequest setVersion(String version) { this.version = version; return this; }

	public String getEclipseLog() { return eclipseLog; }
	public SupportRequest setEclipseLog(String eclipseLog) { this.eclipseLog = eclipseLog; return this; }

	public String getRenrotixLog() { return renrotixLog; }
	public SupportRequest setRenrotixLog(String renrotixLog) { this.renrotixLog = renrotixLog; return this; }

	public String getRealforceLog() { return realforceLog; }
	public SupportRequest setRealforceLog(String realforceLog) { this.realforceLog = realforceLog; return this; }

	public String getScreenshot() { return screenshot; }
	public SupportRequest setScreenshot(String screenshot) { this.screenshot = screenshot; return this; }

	public String getWorkspaceFilesTree() { return workspaceFilesTree; }
	public SupportRequest setWorkspaceFilesTree(String workspaceFilesTree) { this.workspaceFilesTree = workspaceFilesTree; return this; }
}
