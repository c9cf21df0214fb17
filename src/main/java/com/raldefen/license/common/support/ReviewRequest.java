/*
 * Request body for a product review, built with chained setters that each assign one field and
 * return this. Nothing here checks the fields, including the rating range noted on the class, so a
 * caller that must keep 1 to 5 has to check the value before setting it. Unset fields stay null.
 */
package com.raldefen.license.common.support;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * A product review; rating is 1 to 5.
 */
public class ReviewRequest implements JsonSerializable {
	/**
	 * product, version and edition are plain strings, not the Product or ProductEdition enums, so
	 * any text passes through.
	 */
	private String product;
	private String version;
	private String edition;
	private String email;
	private String firstName;
	private String lastName;
	private String company;
	private String jobRole;
	private String installationId;
	/**
	 * A boxed Double, so an unset rating stays null rather than 0.0. A value such as 4.5 is stored
	 * as given, because no rounding or bound is applied here.
	 */
	private Double rating;
	private String title;
	private String message;

	public String getProduct() { return product; }
	public ReviewRequest setProduct(String product) { this.product = product; return this; }

	public String getVersion() { return version; }
	public ReviewRequest setVersion(String version) { this.version = version; return this; }

	public String getEdition() { return edition; }
	public ReviewRequest setEdition(String edition) { this.edition = edition; return this; }

	public String getEmail() { return email; }
	public ReviewRequest setEmail(String email) { this.email = email; return this; }

	public String getFirstName() { return firstName; }
	public ReviewRequest setFirstName(String firstName) { this.firstName = firstName; return this; }

	public String getLastName() { return lastName; }
	public ReviewRequest setLastName(String lastName) { this.lastName = lastName; return this; }

	public String getCompany() { return company; }
	public ReviewRequest setCompany(String company) { this.company = company; return this; }

	public String getJobRole() { return jobRole; }
	public ReviewRequest setJobRole(String jobRole) { this.jobRole = jobRole; return this; }

	public String getInstallationId() { return installationId; }
	public ReviewRequest setInstallationId(String installationId) { this.installationId = installationId; return this; }

	public Double getRating() { return rating; }
	public ReviewRequest setRating(Double rating) { this.rating = rating; return this; }

	public String getTitle() { return title; }
	public ReviewRequest setTitle(String title) { this.title = title; return this; }

	public String getMessage() { return message; }
	public ReviewRequest setMessage(String message) { this.message = message; return this; }
}
