/*
 * Metadata for one workspace backup, sent as JSON and read back in a list response. The client
 * sets its own fields through chained setters. id, url and createdAt have getters only, so they
 * can be filled only by deserializing the server's reply. Unset fields stay null, except size,
 * which defaults to 0.
 */
package com.raldefen.license.common.sync;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.ZonedDateTime;

/**
 * A workspace backup registered with the license server. The server fills id, url (where the
 * encrypted content is uploaded to and downloaded from) and createdAt; syncKey identifies the
 * owner's backups.
 */
public class RenrotixBackupEntry implements JsonSerializable {
	private String id;
	private String syncKey;
	private String name;
	private String machineName;
	private String installationId;
	private String licenseKey;
	private String version;
	private String contentType;
	/**
	 * A primitive int, so an unset size is 0 rather than null, and no size above Integer.MAX_VALUE
	 * can be represented.
	 */
	private int size;
	private String url;
	/**
	 * ZonedDateTime keeps the zone it was parsed with, so compare two of these with isBefore or
	 * isAfter; equals also compares the zone.
	 */
	private ZonedDateTime createdAt;

	/**
	 * There is no setter; id, url and createdAt are read-only from Java code.
	 */
	public String getId() { return id; }

	public String getSyncKey() { return syncKey; }
	public RenrotixBackupEntry setSyncKey(String syncKey) { this.syncKey = syncKey; return this; }

	public String getName() { return name; }
	public RenrotixBackupEntry setName(String name) { this.name = name; return this; }

	public String getMachineName() { return machineName; }
	public RenrotixBackupEntry setMachineName(String machineName) { this.machineName = machineName; return this; }

	public String getInstallationId() { return installationId; }
	public RenrotixBackupEntry setInstallationId(String installationId) { this.installationId = installationId; return this; }

	public String getLicenseKey() { return licenseKey; }
	public RenrotixBackupEntry setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }

	public String getVersion() { return version; }
	public RenrotixBackupEntry setVersion(String version) { this.version = version; return this; }

	public String getContentType() { return contentType; }
	public RenrotixBackupEntry setContentType(String contentType) { this.contentType = contentType; return this; }

	public int getSize() { return size; }
	public RenrotixBackupEntry setSize(int size) { this.size = size; return this; }

	public String getUrl() { return url; }
	public ZonedDateTime getCreatedAt() { return createdAt; }
}
