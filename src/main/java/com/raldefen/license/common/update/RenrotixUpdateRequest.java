/*
 * Parameters for one update run, gathered through chained setters that each assign one field and
 * return this. Once the object is written out, the JSON file is the only channel to the updater,
 * so every value it needs must be set before writing. Unset fields stay null.
 */
package com.raldefen.license.common.update;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.network.NetworkConfig;

/**
 * Written to a JSON file and handed to the external updater, which installs updateFile into
 * appPath and reports failures to errorUploadUrl.
 */
public class RenrotixUpdateRequest implements JsonSerializable {
	private String appPath;
	private String installationId;
	private String licenseKey;
	/**
	 * currentVersion and newVersion are plain strings; nothing here compares them or checks that
	 * newVersion is the later one.
	 */
	private String currentVersion;
	private String newVersion;
	private String updateType;
	/**
	 * This path is read by another process, so a relative path would resolve against that
	 * process's working directory, not this one's.
	 */
	private String updateFile;
	private String scriptsDownloadUrl;
	private String errorUploadUrl;
	private String errorSimulationCode;
	/**
	 * Serialized as a nested object, so its own fields must be serializable by the same JSON
	 * mapper.
	 */
	private NetworkConfig networkConfig;

	public String getAppPath() { return appPath; }
	public RenrotixUpdateRequest setAppPath(String appPath) { this.appPath = appPath; return this; }

	public String getInstallationId() { return installationId; }
	public RenrotixUpdateRequest setInstallationId(String installationId) { this.installationId = installationId; return this; }

	public String getLicenseKey() { return licenseKey; }
	public RenrotixUpdateRequest setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }

	public String getCurrentVersion() { return currentVersion; }
	public RenrotixUpdateRequest setCurrentVersion(String currentVersion) { this.currentVersion = currentVersion; return this; }

	public String getNewVersion() { return newVersion; }
	public RenrotixUpdateRequest setNewVersion(String newVersion) { this.newVersion = newVersion; return this; }

	public String getUpdateType() { return updateType; }
	public RenrotixUpdateRequest setUpdateType(String updateType) { this.updateType = updateType; return this; }

	public String getUpdateFile() { return updateFile; }
	public RenrotixUpdateRequest setUpdateFile(String updateFile) { this.updateFile = updateFile; return this; }

	public String getScriptsDownloadUrl() { return scriptsDownloadUrl; }
	public RenrotixUpdateRequest setScriptsDownloadUrl(String scriptsDownloadUrl) { this.scriptsDownloadUrl = scriptsDownloadUrl; return this; }

	public String getErrorUploadUrl() { return errorUploadUrl; }
	public RenrotixUpdateRequest setErrorUploadUrl(String errorUploadUrl) { this.errorUploadUrl = errorUploadUrl; return this; }

	public String getErrorSimulationCode() { return errorSimulationCode; }
	public RenrotixUpdateRequest setErrorSimulationCode(String errorSimulationCode) { this.errorSimulationCode = errorSimulationCode; return this; }

	public NetworkConfig getNetworkConfig() { return networkConfig; }
	public RenrotixUpdateRequest setNetworkConfig(NetworkConfig networkConfig) { this.networkConfig = networkConfig; return this; }
}
