/*
 * Kinds of tab assignment; isDefaultOn is true only for DefaultOn.
 */
package com.raldefen.renrotix.internal.compareprosets.tabs.model;

public enum TabAssignType {
	DefaultOn,
	DefaultOff,	
	Unassigned;
	
	public boolean isDefaultOn () {
		if (this == DefaultOn) {
			return true;
		}
		return false;
	}
}
