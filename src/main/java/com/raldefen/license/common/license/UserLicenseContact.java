/*
 * Name, company and email of a license contact, as unchecked public fields.
 */
package com.raldefen.license.common.license;

public class UserLicenseContact {
	public String firstName;
	public String lastName;
	public String company;
	public String email;
}
