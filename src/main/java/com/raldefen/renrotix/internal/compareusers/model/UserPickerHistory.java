package com.raldefen.renrotix.internal.compareusers.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds and stores the history of Users picked up in user picker
 *
 */
public class UserPickerHistory {
	private List<UserPickerSelection> entries = new ArrayList<>();
	
	public void add(List<UserPickerEntry> sels) {
		UserPickerSelection entry = new UserPickerSelection().setEntries(sels);
		
		// add new first
		while(entries.indexOf(entry) >= 0) {
			entries.remove(entry);
		}	
		entries.add(0, entry);
		
		// keep only 100 recent
		if (entries.size() > 100) {
			entries.remove(entries.size()-1);
		}
	}
	
	public List<UserPickerSelection> getSelections() {
		return entries;
	}
	
	public void clear() {
		entries.clear();
	}
}
