/*
 * Holds one system permission's row in a user comparison: the profile and permission set items,
 * each marked assigned or unassigned. From these items it builds a display string, a search key,
 * an effective access and datagrid style labels. getProsetsString and getEffectiveAccess compute
 * their result once and cache it, and the other methods read those caches. The list passed to
 * setAccess must be in place before any of them is called, because a later setAccess does not
 * clear what was cached.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines the system permission access for the permset / profile 
 */
public class CompareUsersSysPermsAccess extends CompareUsersBaseAccess {
	private String entityName;
	private String entityLabel;
	private List<CompareUsersSysPermsAccessItem> access;
	private CompareUsersSysPermsAccessItem effectiveAccess;

	public CompareUsersSysPermsAccess(Connection conn, String userId) {
		super(conn, userId);
	}

	public String getEntityName() {
		return entityName;
	}

	public CompareUsersSysPermsAccess setEntityName(String sobject) {
		this.entityName = sobject;
		return this;
	}

	public List<CompareUsersSysPermsAccessItem> getAccess() {
		return access;
	}

	public CompareUsersSysPermsAccess setAccess(List<CompareUsersSysPermsAccessItem> access) {
		this.access = access;
		return this;
	}

	@Override
	public String getProsetsString(Proset userProfile) {
		// The result is stored in the inherited prosetsString on the first call, so later calls
		// return it unchanged even if the list or the userProfile argument is different.
		if (prosetsString == null) {
			CompareUsersSysPermsAccessItem profile = getAccess().stream()
					.filter(access -> access.getProset().isProfile())
					.findFirst().orElse(null);
			List<CompareUsersSysPermsAccessItem> permSets = getAccess().stream()
					.filter(access -> access.getProset().isPermset())
					.collect(Collectors.toList());
			String displayString = "";
			// If there is no profile item, the user's profile label is shown with a fresh item,
			// which is unassigned by default, giving "Profile: <label> (unassigned)".
			if (profile != null) {
				displayString = "Profile: "
						+ profile.getProset().getLabel() + " (" + getAccessString(profile) + ")";
			} else {
				displayString = "Profile: "
						+ userProfile.getLabel() + " ("
						+ getAccessString(new CompareUsersSysPermsAccessItem())
						+ ")";
			}
			
			// The permission set lines are sorted case-insensitively on the whole line, and since
			// every line starts with "PermSet: " this orders them by label. If there are no
			// permission sets the join is empty, and the trailing newline is removed by the trim
			// below.
			prosetsString = displayString
					+ "\n"
					+ permSets
						.stream()
						.map(proset -> "PermSet: "
								+ proset.getProset().getLabel() + " ("
								+ getAccessString(proset) + ")")
						.sorted(Dtils::compareStringsIgnoreCase)
						.collect(Collectors.joining("\n"));
			
			// remove empty parentheses
			prosetsString = StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
		}
		return prosetsString;
	}
	
	private String getAccessString(CompareUsersSysPermsAccessItem entry) {
		return entry.isAssigned() ? "assigned" : "unassigned";
	}
	
	public String getSearchKey(Proset profile) {
		// The three parts are joined with no separator, and a null label or name is added as the
		// text "null".
		return entityLabel + entityName + getProsetsString(profile);
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public CompareUsersSysPermsAccess setEntityLabel(String sobjectLabel) {
		this.entityLabel = sobjectLabel;
		return this;
	}
	
	public CompareUsersSysPermsAccessItem getEffectiveAccess() {
		if (effectiveAccess == null) {
			effectiveAccess = new CompareUsersSysPermsAccessItem();
			// The effective access is assigned when at least one profile or permission set grants
			// it, and an empty list gives unassigned.
			effectiveAccess.setAssigned(access.stream().filter(ac -> ac.isAssigned()).findAny().isPresent());	
		}
		return effectiveAccess;
	}

	@Override
	public String getAccessCode() {
		return getEffectiveAccess().getAccessCode();
	}
	

	// style labels for datagrid
	@Override
	public List<String> getDatagridLabels() {
		List<String> labels = new ArrayList<>();
		// Exactly one style label is returned, chosen from the cached effective access.
		CompareUsersSysPermsAccessItem access = getEffectiveAccess();
		
		if (access.isAssigned()) 
			labels.add("RENROTIX_ACTIVE");
		else
			labels.add("RENROTIX_UNASSIGNED");
		
		return labels;
	}

	
}
