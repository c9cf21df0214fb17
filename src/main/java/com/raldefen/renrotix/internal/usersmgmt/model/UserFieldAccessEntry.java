/*
 * Read and edit flags granted by one profile or permission set, with chainable setters. A new
 * entry has no proset and both flags false, which UserFieldAccess uses to show a profile that has
 * no entry.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

public class UserFieldAccessEntry {
	private Proset proset;
	private boolean read;
	private boolean edit;

	public Proset getProset() {
		return proset;
	}

	public UserFieldAccessEntry setProset(Proset proset) {
		this.proset = proset;
		return this;
	}
	
	public boolean isRead() {
		return read;
	}
	
	public UserFieldAccessEntry setRead(boolean read) {
		this.read = read;
		return this;
	}
	
	public boolean isEdit() {
		return edit;
	}
	
	public UserFieldAccessEntry setEdit(boolean edit) {
		this.edit = edit;
		return this;
	}
}
