/*
 * Pairs a setup entity with the profile's access to it, building a search key and working out
 * visibility from whether any prosets are assigned.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

public class UserSetupEntityAccess extends UserBaseAccess {

	private SetupEntity entity;
	private Boolean effectiveAccess;

	public SetupEntity getEntity() {
		return entity;
	}

	public UserSetupEntityAccess setEntity(SetupEntity entity) {
		this.entity = entity;
		return this;
	}
	
	/**
	 * The parts are joined with no separator, so the key is the namespace, the type name, the full
	 * name and the proset string run together.
	 */
	public String getSearchKey(Proset userProfile) {
		return entity.getNamespace() + entity.getType().name() + entity.getFullName() + getProsetsString(userProfile);
	}
	
	@Override
	protected String getTrueString() {
		return "visible";
	}

	@Override
	protected String getFalseString() {
		return "hidden";
	}
	
	/**
	 * Worked out lazily on the first call and then kept, so later changes to the prosets are not
	 * seen.
	 */
	public boolean getEffectiveAccess() {
		if(effectiveAccess == null) {
			effectiveAccess = ! getProsets().isEmpty();
		}
		return effectiveAccess;
	}
}
