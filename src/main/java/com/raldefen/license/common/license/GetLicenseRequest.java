package com.raldefen.license.common.license;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * Asks the license server for the license registered to an installation.
 */
public class GetLicenseRequest implements JsonSerializable {
	private String installationId;

	public String getInstallationId() { return installationId; }
	public GetLicenseRequest setInstallationId(String installationId) { this.installationId = installationId; return this; }
}
