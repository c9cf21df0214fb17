/*
 * One user's access to one field of an object, held as a list of read/edit entries, one per
 * profile or permission set. The display text shows each entry's own flags in place of a fixed
 * word. The effective access ORs every entry and is cached on first use. The search key joins
 * names, labels and that text for matching.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UserFieldAccess extends UserBaseAccess {
	private String sobjectName;
	private String sobjectLabel;
	private String fieldLabel;	
	private String fieldName;	
	private List<UserFieldAccessEntry> access;
	
	/**
	 * Cached result of getEffectiveAccess. Setting it directly means the entries are never
	 * combined.
	 */
	private UserFieldAccessEntry effectiveAccess;
	
	public String getSobjectName() {
		return sobjectName;
	}

	public UserFieldAccess setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public UserFieldAccess setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public UserFieldAccess setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
		return this;
	}

	public String getFieldName() {
		return fieldName;
	}

	public UserFieldAccess setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}
	

	public UserFieldAccess setEffectiveAccess(UserFieldAccessEntry effectiveAccess) {
		this.effectiveAccess = effectiveAccess;
		return this;
	}

	@Override
	public String getProsetsString(Proset userProfile) {
		if (prosetsString == null) {
			// Puttd Profile at the top and then perm sets - each alphaetically sorted
			UserFieldAccessEntry profile = getAccess().stream().filter(p -> p.getProset().isProfile()).findFirst().orElse(null);			
			List<UserFieldAccessEntry> permSets = getAccess().stream().filter(p -> p.getProset().isPermset()).collect(Collectors.toList());
			String displayString = "";

			if (profile != null) {
				displayString = "Profile: " + profile.getProset().getLabel() + " (" + getAccessString(profile) + ")";
			}
			else {
				displayString = "Profile: " + userProfile.getLabel() + " (" + getAccessString(new UserFieldAccessEntry()) + ")";
			}
			
			this.prosetsString = displayString + "\n" 
					+ permSets.stream().map(p -> "PermSet: " + p.getProset().getLabel() + " (" + getAccessString(p) + ")")
					.sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
		}
		
		return this.prosetsString;
	}
	
	/**
	 * The order is always read then edit. Both flags set gives "read" and "edit" joined by
	 * Dtils.toSpacedCsv, and neither set gives an empty list.
	 */
	private String getAccessString(UserFieldAccessEntry entry) {
		List<String> values = new ArrayList<>();
		
		if (entry.isRead()) {
			values.add("read");
		}
		
		if (entry.isEdit()) {
			values.add("edit");
		}
		
		return Dtils.toSpacedCsv(values);

	}
	
	public List<UserFieldAccessEntry> getAccess() {
		return access;
	}
	
	public UserFieldAccess setAccess(List<UserFieldAccessEntry> access) {
		this.access = access;
		return this;
	}
	
	/**
	 * Needs access to be set before the first call. For example, entries (read, no edit) and (no
	 * read, edit) give read and edit both true, and an empty list gives both false.
	 */
	public UserFieldAccessEntry getEffectiveAccess() {
		if (this.effectiveAccess == null) {
			this.effectiveAccess = new UserFieldAccessEntry();
			
			access.forEach(a -> {
				effectiveAccess.setRead(a.isRead() || effectiveAccess.isRead());
				effectiveAccess.setEdit(a.isEdit() || effectiveAccess.isEdit());
			});
		}
		
		return this.effectiveAccess;
	}
	
	/**
	 * Building the key also fills the display-text cache. A null label or name appears as "null"
	 * in the joined string.
	 */
	public String getSearchKey(Proset userProfile) {
		return sobjectLabel + sobjectName + fieldLabel + fieldName + getProsetsString(userProfile);
	}
}
