/*
 * Base for one user's access to a single item, holding the profiles and permission sets that grant
 * it and a cached multi-line display text. getProsetsString(Proset) builds that text on first use
 * and stores it, and later calls or a prior setProsetsString skip the build. Subclasses change the
 * wording through the true/false hooks, or override the whole build.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class UserBaseAccess {
	private String userId;
	
	private List<Proset> prosets = new ArrayList<>();	
	protected String prosetsString;
	
	public List<Proset> getProsets() {
		return prosets;
	}

	public UserBaseAccess setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}
	
	public String getProsetsString() {
		return prosetsString;
	}

	public UserBaseAccess setProsetsString(String prosetsString) {
		this.prosetsString = prosetsString;
		return this;
	}

	/**
	 * With no profile in the list, userProfile is shown with the false word and must not be null.
	 * For example, a profile "Admin" with permission sets "B" and "a" gives "Profile: Admin
	 * (visible)\nPermSet: a (visible)\nPermSet: B (visible)".
	 */
	public String getProsetsString(Proset userProfile) {
		if (prosetsString == null) {
			// Puttd Profile at the top and then perm sets - each alphaetically sorted
			Proset profile = getProsets().stream().filter(p -> p.isProfile()).findFirst().orElse(null);			
			List<Proset> permSets = getProsets().stream().filter(p -> p.isPermset()).collect(Collectors.toList());
			String displayString = "";
			
			if (profile != null) {
				displayString = "Profile: " + profile.getLabel() + " (" + getProfileFoundString(profile) + ")";
			}
			else {
				displayString = "Profile: " + userProfile.getLabel() + " (" + getProfileNotFoundString(userProfile) + ")";
			}
			
			// Sorting covers whole lines, but each starts with "PermSet: ", so the order is by
			// label ignoring case. With no permission sets, the text ends in a bare newline.
			this.prosetsString = displayString + "\n" 
					+ permSets.stream().map(p -> "PermSet: " + p.getLabel() + " (" + getPermSetFoundString(p) + ")")
					.sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
		}
		
		return this.prosetsString;
	}
	
	protected String getProfileFoundString(Proset profile) {
		return getTrueString();
	}
	
	protected String getProfileNotFoundString(Proset profile) {
		return getFalseString();
	}
	
	protected String getPermSetFoundString(Proset profile) {
		return getTrueString();
	}
	
	protected String getTrueString() {
		return "visible";
	}
	
	protected String getFalseString() {
		return "hidden";
	}
	
	public String getUserId() {
		return userId;
	}
	
	public UserBaseAccess setUserId(String userId) {
		this.userId = userId;
		return this;
	}
}
