package com.raldefen.renrotix.ui;

public enum DialogMode {
	add, edit;
	
	/**
	 * True only for add; edit gives false.
	 */
	public boolean isAdd() {
		if (this == add) return true;
		return false;
	}
}
