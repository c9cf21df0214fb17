/*
 * Names the modes the component picker and dialogs run in, and maps each mode to the features it
 * turns on. Each method is a fixed membership test over the constants. For example, upsert enables
 * selection, diffs and wildcards but does not track deletes.
 */
package com.raldefen.renrotix.internal.deployments;

public enum MetadataComponentsMode {
	packagexmlselect, compare, view, retrieve, upsert, pre_delete, post_delete;

	public boolean isRetrieveOrUpsert() {
		if (this == upsert || this == retrieve) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only view and compare are read-only; every other mode lets the user pick components.
	 */
	public boolean isSelectionEnabled() {
		if (this == retrieve || this == upsert || this == pre_delete || this == post_delete || this == packagexmlselect) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isView() {
		if (this == view) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isViewOrCompare() {
		if (this == view ||this == compare) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isDelete() {
		if (this == post_delete || this == pre_delete) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isCompare() {
		if (this == compare) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compare and both delete modes track components missing on one side; upsert and retrieve do
	 * not.
	 */
	public boolean isTrackDeletes() {
		if (this == compare || this == post_delete || this == pre_delete) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Retrieve, view and packagexmlselect never show diffs.
	 */
	public boolean isDiffEnabled() {
		if (this == upsert || this == post_delete || this == pre_delete || this == compare) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isShowWildCards() {
		if (this == retrieve || this == upsert || this == packagexmlselect) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isRetrieve() {
		if (this == retrieve) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isPackageXml() {
		if (this == packagexmlselect) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true for every mode, with no per-mode check.
	 */
	public boolean isShowPackagedComponents() {
		return true;
	}

}
