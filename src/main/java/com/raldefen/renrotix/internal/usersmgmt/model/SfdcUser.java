/*
 * Public-field data holder for one user's details, with the profile given by both id and name and
 * ZonedDateTime stamps for last login, creation and modification.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import java.time.ZonedDateTime;

public class SfdcUser {
	public String id;
	public String name;
	public String email;
	public String profileId;
	public String profileName;
	public String username;
	public String dept;
	public String title;
	public String role;
	public String license;
	public String manager;
	public String employeeNumber;
	
	public ZonedDateTime lastLoginDate;
	public ZonedDateTime createdDate;
	public String createdBy;
	public ZonedDateTime modifiedDate;
	public String modifiedBy;
}
