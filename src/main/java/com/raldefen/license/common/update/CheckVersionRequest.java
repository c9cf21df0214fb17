/*
 * Request body for an update check, built with chained setters that each assign one field and
 * return this. Unset fields stay null.
 */
package com.raldefen.license.common.update;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.license.common.license.Product;

/**
 * Asks whether a newer version of the product exists for this installation and platform.
 */
public class CheckVersionRequest implements JsonSerializable {
	private String installationId;
	private String licenseKey;
	/**
	 * An enum, so the JSON carries the constant name, for example renrotix, not the capitalized
	 * display name.
	 */
	private Product product;
	private String version;
	/**
	 * Named os here but osType in NewLicenseRequest, so the JSON key differs between the two
	 * bodies.
	 */
	private String os;
	private String osArch;
	private String osVersion;

	public String getInstallationId() { return installationId; }
	public CheckVersionRequest setInstallationId(String installationId) { this.installationId = installationId; return this; }

	public String getLicenseKey() { return licenseKey; }
	public CheckVersionRequest setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }

	public Product getProduct() { return product; }
	public CheckVersionRequest setProduct(Product product) { this.product = product; return this; }

	public String getVersion() { return version; }
	public CheckVersionRequest setVersion(String version) { this.version = version; return this; }

	public String getOs() { return os; }
	public CheckVersionRequest setOs(String os) { this.os = os; return this; }

	public String getOsArch() { return osArch; }
	public CheckVersionRequest setOsArch(String osArch) { this.osArch = osArch; return this; }

	public String getOsVersion() { return osVersion; }
	public CheckVersionRequest setOsVersion(String osVersion) { this.osVersion = osVersion; return this; }
}
