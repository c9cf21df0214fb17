/*
 * Holds whether one profile or permission set grants a system permission.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

/**
 * Defines the system permission access for the permset / profile 
 */
public class CompareUsersSysPermsAccessItem {
	private Proset proset;
	/**
	 * The default is false, so a new item without setAssigned counts as unassigned.
	 */
	private boolean assigned;
	
	public Proset getProset() {
		return proset;
	}
	
	public CompareUsersSysPermsAccessItem setProset(Proset proset) {
		this.proset = proset;
		return this;
	}

	public String getAccessCode() {
		// Unlike the lowercase words in the display string, these codes are capitalized.
		return isAssigned() ? "Assigned" : "Unassigned";
	}

	public boolean isAssigned() {
		return assigned;
	}

	public CompareUsersSysPermsAccessItem setAssigned(boolean assigned) {
		this.assigned = assigned;
		return this;
	}
}
