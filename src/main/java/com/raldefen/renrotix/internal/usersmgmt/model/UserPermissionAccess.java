/*
 * One user's state for a single permission, worded "enabled"/"disabled" instead of
 * "visible"/"hidden" in the inherited display text.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

public class UserPermissionAccess extends UserBaseAccess {
	private String permissionName;
	private String permissionLabel;

	private Boolean effectiveAccess;
	
	@Override
	protected String getTrueString() {
		return "enabled";
	}
	
	@Override
	protected String getFalseString() {
		return "disabled";
	}
	
	public String getPermissionName() {
		return permissionName;
	}
	
	public UserPermissionAccess setPermissionName(String permission) {
		this.permissionName = permission;
		return this;
	}
	
	public String getSearchKey(Proset userProfile) {
		return permissionName + permissionLabel + getProsetsString(userProfile);
	}
	
	public String getPermissionLabel() {
		return permissionLabel;
	}

	public UserPermissionAccess setPermissionLabel(String permissionLabel) {
		this.permissionLabel = permissionLabel;
		return this;
	}

	/**
	 * True when the proset list holds any profile or permission set, and false when it is empty.
	 * The result is cached, so a later setProsets does not change it.
	 */
	public boolean getEffectiveAccess() {
		if (this.effectiveAccess == null) {
			this.effectiveAccess = !getProsets().isEmpty();
		}
		
		return this.effectiveAccess;
	}
}
