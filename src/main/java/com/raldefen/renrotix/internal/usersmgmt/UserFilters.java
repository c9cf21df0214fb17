/*
 * Holds the settings for filtering a user list and decides whether a UserRecord passes them.
 * isMatches checks the active status first, then the license patterns. The query is stored with
 * the rest but isMatches does not use it.
 */
package com.raldefen.renrotix.internal.usersmgmt;

import com.raldefen.renrotix.internal.connection.model.query.UserRecord;

import java.util.ArrayList;
import java.util.List;

public class UserFilters {
	
	private List<String> licenses = new ArrayList<>();
	/**
	 * Defaults to active users only, so a new filter hides inactive users.
	 */
	private String activeStatus = "active_only";
	private String query;

	public List<String> getLicenses() {
		return licenses;
	}

	public UserFilters setLicenses(List<String> licenses) {
		this.licenses = licenses;
		return this;
	}

	public String getActiveStatus() {
		return activeStatus;
	}

	public UserFilters setActiveStatus(String activeOnly) {
		this.activeStatus = activeOnly;
		return this;
	}

	public boolean isMatches(UserRecord val) {
		// A null status, "both", or any value other than the two named ones lets every user
		// through this check.
		if (activeStatus != null && !activeStatus.equalsIgnoreCase("both") ) {
			if (activeStatus.equalsIgnoreCase("active_only") && !val.getActive()) { 
				return false;
			} else if (activeStatus.equalsIgnoreCase("inactive_only") && val.getActive()) {
				return false;
			}
		}
		
		if (!licenses.isEmpty()) {
			boolean matches = false;
			for (String license : licenses) {
				// Patterns match as case-insensitive substrings, so "plat" matches a license of
				// "Platform User"; one matching pattern is enough.
				if (val.getLicense().toLowerCase().contains(license.toLowerCase())) {
					matches = true;
				}
			}
			if (!matches) {
				return false;
			}
		}
		return true;
	}

	public String getQuery() {
		return query;
	}

	public UserFilters setQuery(String query) {
		this.query = query;
		return this;
	}

}
