/*
 * Chooses whether deleted records are included; isIncludeDeleted returns true only for deleted.
 */
package com.raldefen.renrotix.ui.preferences.model;

public enum IncludeDeletedType {
	non_deleted, deleted;

	public boolean isIncludeDeleted() {
		if (this == deleted) {
			return true;
		}
		return false;
		
	}
}
