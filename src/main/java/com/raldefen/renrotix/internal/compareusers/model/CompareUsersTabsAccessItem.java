/*
 * Holds one profile or permission set's tab visibility setting and turns it into a text code.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

/**
 * Defines the tabs access for the permset / profile 
 */
public class CompareUsersTabsAccessItem {
	private Proset proset;
	private TabAssignType assignType;
	
	public Proset getProset() {
		return proset;
	}
	
	public CompareUsersTabsAccessItem setProset(Proset proset) {
		this.proset = proset;
		return this;
	}

	public String getAccessCode() {
		// assignType must be set first, because a switch on a null enum throws
		// NullPointerException.
		switch(assignType) {
		case DefaultOn:
			return "DefaultOn";
		case DefaultOff:
			return "DefaultOff";
		case Unassigned:
			return "Unassigned";
		}
		// This is reached only when assignType matches none of the three cases.
		return "";
	}

	public TabAssignType getAssignType() {
		return assignType;
	}

	public CompareUsersTabsAccessItem setAssignType(TabAssignType assignType) {
		this.assignType = assignType;
		return this;
	}
}
