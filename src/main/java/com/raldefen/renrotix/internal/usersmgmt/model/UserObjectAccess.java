/*
 * One user's access to one object, held as a list of entries, one per profile or permission set,
 * each with six access flags. The display text lists the flags each entry grants. The effective
 * access merges all entries and is cached on first use. The search key joins the object label,
 * name and display text.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UserObjectAccess extends UserBaseAccess {
	private String sobjectName;
	private String sobjectLabel;
	private List<UserObjectAccessEntry> access;	
	/**
	 * Cached merge of all entries, built only by getEffectiveAccess.
	 */
	private UserObjectAccessEntry effectiveAccess;
	
	public String getSobjectName() {
		return sobjectName;
	}

	public UserObjectAccess setSobjectName(String sobject) {
		this.sobjectName = sobject;
		return this;
	}

	public List<UserObjectAccessEntry> getAccess() {
		return access;
	}
	
	public UserObjectAccess setAccess(List<UserObjectAccessEntry> access) {
		this.access = access;
		return this;
	}
	
	
	@Override
	public String getProsetsString(Proset userProfile) {
		if (prosetsString == null) {
			// Puttd Profile at the top and then perm sets - each alphaetically sorted
			UserObjectAccessEntry profile = getAccess().stream().filter(p -> p.getProset().isProfile()).findFirst().orElse(null);			
			List<UserObjectAccessEntry> permSets = getAccess().stream().filter(p -> p.getProset().isPermset()).collect(Collectors.toList());
			String displayString = "";

			if (profile != null) {
				displayString = "Profile: " + profile.getProset().getLabel() + " (" + getObjectAccessString(profile) + ")";
			}
			else {
				displayString = "Profile: " + userProfile.getLabel() + " (" + getObjectAccessString(new UserObjectAccessEntry()) + ")";
			}
			
			this.prosetsString = displayString + "\n" 
					+ permSets.stream().map(p -> "PermSet: " + p.getProset().getLabel() + " (" + getObjectAccessString(p) + ")")
					.sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));		}
		
		return this.prosetsString;
	}

	/**
	 * Words follow a fixed order, create, read, edit, delete, view all, modify all, whatever the
	 * map order. For example, read plus update gives "read" and "edit".
	 */
	private String getObjectAccessString(UserObjectAccessEntry entry) {
		List<String> values = new ArrayList<>();
		
		if (entry.isEnabled(ObjectAccessType.create)) {
			values.add("create");
		}
		
		if (entry.isEnabled(ObjectAccessType.read)) {
			values.add("read");
		}
		
		if (entry.isEnabled(ObjectAccessType.update)) {
			values.add("edit");
		}
		
		if (entry.isEnabled(ObjectAccessType.delete)) {
			values.add("delete");
		}
		
		if (entry.isEnabled(ObjectAccessType.viewall)) {
			values.add("view all");
		}
		
		if (entry.isEnabled(ObjectAccessType.modifyall)) {
			values.add("modify all");
		}
		
		return Dtils.toSpacedCsv(values);
	}

	public String getSearchKey(Proset profile) {
		return sobjectLabel + sobjectName + getProsetsString(profile);
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public UserObjectAccess setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}
	
	/**
	 * Needs access to be set first. For example, entry A with create and entry B with read and
	 * delete give an effective entry with create, read and delete, and all six flags stay false
	 * for an empty list.
	 */
	public UserObjectAccessEntry getEffectiveAccess() {
		if (this.effectiveAccess == null) {
			this.effectiveAccess = new UserObjectAccessEntry();
			
			access.forEach(a -> {
				setEffectiveAccessForType(a, ObjectAccessType.create);
				setEffectiveAccessForType(a, ObjectAccessType.read);
				setEffectiveAccessForType(a, ObjectAccessType.update);
				setEffectiveAccessForType(a, ObjectAccessType.delete);
				setEffectiveAccessForType(a, ObjectAccessType.viewall);
				setEffectiveAccessForType(a, ObjectAccessType.modifyall);
			});
		}
		
		return this.effectiveAccess;
	}

	/**
	 * Only ever sets a flag to true, so once any entry grants a type it stays granted. It writes
	 * to the cached field, which getEffectiveAccess has just created.
	 */
	private void setEffectiveAccessForType(UserObjectAccessEntry a, ObjectAccessType type) {
		if (a.isEnabled(type)) {
			effectiveAccess.setAccess(type, true);
		}
	}
}
