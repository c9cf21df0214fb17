/*
 * Wraps a mutable list of groups. remove drops the first group that is equal by id, so a different
 * instance carrying the same id also removes it.
 */
package com.raldefen.renrotix.internal.prosetgroups.model;

import java.util.ArrayList;
import java.util.List;

public class ProsetGroups {

	private List<ProsetGroup> items = new ArrayList<>();

	public List<ProsetGroup> getItems() {
		return items;
	}

	public ProsetGroups setItems(List<ProsetGroup> items) {
		this.items = items;
		return this;
	}

	public void remove(ProsetGroup group) {
		items.remove(group);
	}

	public void add(ProsetGroup group) {
		items.add(group);
	}

}
