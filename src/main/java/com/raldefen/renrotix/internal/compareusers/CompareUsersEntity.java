/*
 * Identifies one compared row by key and display label. getUILabel shows the label alone when it
 * equals the key, otherwise "label (key)"; label "Account" with key "Acct" gives "Account (Acct)".
 */
package com.raldefen.renrotix.internal.compareusers;

public class CompareUsersEntity {
	private String key;
	private String label;
	
	public CompareUsersEntity(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public CompareUsersEntity setKey(String key) {
		this.key = key;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public CompareUsersEntity setLabel(String label) {
		this.label = label;
		return this;
	}
	
	public String getUILabel() {
		// Calls equals on label, so label must be non-null here.
		if (label.equals(key)) {
			return key;
		}
		
		return label + " (" + key + ")";
	}
}
