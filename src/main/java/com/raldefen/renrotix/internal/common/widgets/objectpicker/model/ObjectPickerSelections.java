package com.raldefen.renrotix.internal.common.widgets.objectpicker.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectPickerSelections {
	private List<ObjectPickerEntry> entries = new ArrayList<>();
	
	public void add(List<String> sels) {
		ObjectPickerEntry entry = new ObjectPickerEntry().setSobjects(sels);
		
		// Remove the existing identical entries
		while(entries.indexOf(entry) >= 0) {
			entries.remove(entry);
		}
		
		// Add the selection to the top
		entries.add(0, entry);
		
		// Remove the last entry if the count exceeds 100
		if(entries.size() > 100) {
			entries.remove(entries.size() - 1);
		}
	}
	
	public List<ObjectPickerEntry> getSelections() {
		return entries;
	}
	
	public void clear() {
		entries.clear();
	}
}
