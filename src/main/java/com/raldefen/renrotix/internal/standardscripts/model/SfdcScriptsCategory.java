/*
 * Holds one named category of the scripts catalog and its items. The setters return this for
 * chaining. items starts as an empty list, but setItems can replace it with any list, null
 * included.
 */
package com.raldefen.renrotix.internal.standardscripts.model;

import java.util.ArrayList;
import java.util.List;

public class SfdcScriptsCategory {
	private String category;
	private List<SfdcScriptsItem> items = new ArrayList<SfdcScriptsItem>();
	public String getCategory() {
		return category;
	}
	public SfdcScriptsCategory setCategory(String category) {
		this.category = category;
		return this;
	}
	public List<SfdcScriptsItem> getItems() {
		return items;
	}
	public SfdcScriptsCategory setItems(List<SfdcScriptsItem> items) {
		this.items = items;
		return this;
	}
}
