/*
 * Mutable holder for a license key, an activation key, the licensee's name, email and company,
 * plus an error message kept with them. Every setter returns the same instance, so values can be
 * set in one chained expression. Because the setters are typed to return NewLicense, a subclass
 * chain loses its own type after the first inherited setter.
 */
package com.raldefen.renrotix.internal.license.model;

public class NewLicense {

	private String licenseKey;
	private String activationKey;
	private String firstName;
	private String lastName;
	private String email;
	private String company;
	private String errorMessage;

	public String getLicenseKey() {
		return licenseKey;
	}
	public NewLicense setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		return this;
	}

	public String getActivationKey() {
		return activationKey;
	}
	public NewLicense setActivationKey(String licenseKey) {
		this.activationKey = licenseKey;
		return this;
	}

	public String getFirstName() {
		return firstName;
	}
	public NewLicense setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public String getLastName() {
		return lastName;
	}
	public NewLicense setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public String getEmail() {
		return email;
	}
	public NewLicense setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getCompany() {
		return company;
	}
	public NewLicense setCompany(String company) {
		this.company = company;
		return this;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * The message is stored on the same object as the entered values, so one instance carries both
	 * the input and its error.
	 */
	public NewLicense setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}
}
