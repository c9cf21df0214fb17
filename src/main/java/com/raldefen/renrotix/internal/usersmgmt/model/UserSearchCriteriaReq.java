/*
 * Plain holder for user search filters: a time window from timeStart to timeEnd plus text fields
 * for status and user attributes.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import java.time.ZonedDateTime;

public class UserSearchCriteriaReq {
	public ZonedDateTime timeStart;
	public ZonedDateTime timeEnd;
	public String status;
	public String userName;
	public String userUsername;
	public String userProfile;
	public String userEmail;
	public String userDept;
	public String userTitle;
	public String userManager;
	public String userRole;
}
