/*
 * Request body for a friend referral, built with chained setters that each assign one field and
 * return this. No field is checked or defaulted here, so any field left unset stays null.
 */
package com.raldefen.license.common.support;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * Refers friends: referralEmails is the raw text, one address per line.
 */
public class ReferralRequest implements JsonSerializable {
	private String name;
	private String email;
	/**
	 * Kept as one string and never split here, so two lines of text travel as a single value.
	 */
	private String referralEmails;
	private String licenseKey;
	private String installationId;
	/**
	 * product and version are free strings here, unlike CheckVersionRequest, which uses the
	 * Product enum.
	 */
	private String product;
	private String version;

	public String getName() { return name; }
	public ReferralRequest setName(String name) { this.name = name; return this; }

	public String getEmail() { return email; }
	public ReferralRequest setEmail(String email) { this.email = email; return this; }

	public String getReferralEmails() { return referralEmails; }
	public ReferralRequest setReferralEmails(String referralEmails) { this.referralEmails = referralEmails; return this; }

	public String getLicenseKey() { return licenseKey; }
	public ReferralRequest setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; return this; }

	public String getInstallationId() { return installationId; }
	public ReferralRequest setInstallationId(String installationId) { this.installationId = installationId; return this; }

	public String getProduct() { return product; }
	public ReferralRequest setProduct(String product) { this.product = product; return this; }

	public String getVersion() { return version; }
	public ReferralRequest setVersion(String version) { this.version = version; return this; }
}
