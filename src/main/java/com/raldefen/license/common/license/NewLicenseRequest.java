/*
 * A JSON request body built with setters that assign one field each and return this, so a request
 * can be filled in one chained expression. Every field starts null and stays null unless set.
 * Nothing here checks that fields are present or well formed; that is left to the caller and the
 * server.
 */
package com.raldefen.license.common.license;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.List;

/**
 * Sent to activate a license, register a trial or convert to the free edition.
 */
public class NewLicenseRequest implements JsonSerializable {
	private String installationId;
	private String licenseKey;
	private String activationKey;
	private String firstName;
	private String lastName;
	private String email;
	private String company;
	/**
	 * Held by reference as passed to setProducts, so later changes to the caller's list show in
	 * this request.
	 */
	private List<Product> products;
	private String version;
	/**
	 * ip and the three os fields describe the requesting machine as plain strings; no format is
	 * enforced here.
	 */
	private String ip;
	private String osType;
	private String osVersion;
	private String osArch;

	/**
	 * Every getter and setter pair below follows one pattern: the setter assigns its field and
	 * returns this.
	 */
	public String getInstallationId() { return installationId; }
	public NewLicenseRequest setInstallationId(String installationId) { this.installationId = installationId; return this; }

	public String getLicenseKey() { return licenseKey; }
	public NewLicenseRequest setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }

	public String getActivationKey() { return activationKey; }
	public NewLicenseRequest setActivationKey(String activationKey) { this.activationKey = activationKey; return this; }

	public String getFirstName() { return firstName; }
	public NewLicenseRequest setFirstName(String firstName) { this.firstName = firstName; return this; }

	public String getLastName() { return lastName; }
	public NewLicenseRequest setLastName(String lastName) { this.lastName = lastName; return this; }

	public String getEmail() { return email; }
	public NewLicenseRequest setEmail(String email) { this.email = email; return this; }

	public String getCompany() { return company; }
	public NewLicenseRequest setCompany(String company) { this.company = company; return this; }

	public List<Product> getProducts() { return products; }
	public NewLicenseRequest setProducts(List<Product> products) { this.products = products; return this; }

	public String getVersion() { return version; }
	public NewLicenseRequest setVersion(String version) { this.version = version; return this; }

	public String getIp() { return ip; }
	public NewLicenseRequest setIp(String ip) { this.ip = ip; return this; }

	public String getOsType() { return osType; }
	public NewLicenseRequest setOsType(String osType) { this.osType = osType; return this; }

	public String getOsVersion() { return osVersion; }
	public NewLicenseRequest setOsVersion(String osVersion) { this.osVersion = osVersion; return this; }

	public String getOsArch() { return osArch; }
	public NewLicenseRequest setOsArch(String osArch) { this.osArch = osArch; return this; }
}
