package com.raldefen.renrotix.internal.compareusers.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One remembered pick of users. Two selections are equal when they hold the same entries, in any
 * order.
 */
public class UserPickerSelection {
	private List<UserPickerEntry> entries = new ArrayList<>();

	public List<UserPickerEntry> getEntries() {
		return entries;
	}

	public UserPickerSelection setEntries(List<UserPickerEntry> entries) {
		this.entries = entries;
		return this;
	}

	@Override
	public int hashCode() {
		return new HashSet<>(entries).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return new HashSet<>(entries).equals(new HashSet<>(((UserPickerSelection) obj).entries));
	}
}
