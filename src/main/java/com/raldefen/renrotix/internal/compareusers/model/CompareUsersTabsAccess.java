/*
 * Holds one tab's access for a user. It keeps the entity name and label and a list of items, each
 * pairing a profile or permission set with its tab assignment type. Effective access is derived
 * lazily from that list by precedence and cached, and it drives the access code and the datagrid
 * labels. The proset summary is cached in the inherited prosetsString field and feeds the search
 * key. Setters return this for chaining, and setAccess must run before either getter that streams
 * the list.
 */
package com.raldefen.renrotix.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines the tabs access for the permset / profile 
 */
public class CompareUsersTabsAccess extends CompareUsersBaseAccess {
	private String entityName;
	private String entityLabel;
	private List<CompareUsersTabsAccessItem> access;
	private CompareUsersTabsAccessItem effectiveAccess;

	public CompareUsersTabsAccess(Connection conn, String userId) {
		super(conn, userId);
	}

	public String getEntityName() {
		return entityName;
	}

	public CompareUsersTabsAccess setEntityName(String sobject) {
		this.entityName = sobject;
		return this;
	}

	public List<CompareUsersTabsAccessItem> getAccess() {
		return access;
	}

	public CompareUsersTabsAccess setAccess(List<CompareUsersTabsAccessItem> access) {
		this.access = access;
		return this;
	}

	@Override
	public String getProsetsString(Proset userProfile) {
		// The string is built once and cached, so later calls ignore their userProfile argument
		// and any later change to the access list.
		if (prosetsString == null) {
			// Only the first profile item is used; items that are neither profile nor permission
			// set appear in neither part of the string.
			CompareUsersTabsAccessItem profile = getAccess().stream()
					.filter(access -> access.getProset().isProfile())
					.findFirst().orElse(null);
			List<CompareUsersTabsAccessItem> permSets = getAccess().stream()
					.filter(access -> access.getProset().isPermset())
					.collect(Collectors.toList());
			String displayString = "";
			if (profile != null) {
				displayString = "Profile: "
						+ profile.getProset().getLabel() + " (" + getAccessString(profile) + ")";
			} else {
				// With no profile item, the caller's userProfile is shown as Unassigned, e.g.
				// "Profile: Standard (Unassigned)", so userProfile must be non-null on this path.
				CompareUsersTabsAccessItem noAccess = new CompareUsersTabsAccessItem();
				noAccess.setAssignType(TabAssignType.Unassigned);
				displayString = "Profile: "
						+ userProfile.getLabel() + " ("
						+ getAccessString(noAccess)
						+ ")";
			}
			
			// Permission set lines share the same prefix, so sorting them effectively orders them
			// by label. For example, the result can be "Profile: P (DefaultOn)\nPermSet: a
			// (DefaultOff)\nPermSet: B (Unassigned)". With no permission sets, the trailing
			// newline is removed by the later trim.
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
	
	private String getAccessString(CompareUsersTabsAccessItem entry) {
		// Shows the enum constant's name, e.g. "DefaultOn".
		return entry.getAssignType().name();
	}
	
	public String getSearchKey(Proset profile) {
		// A null label or name is concatenated as the text "null".
		return entityLabel + entityName + getProsetsString(profile);
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public CompareUsersTabsAccess setEntityLabel(String sobjectLabel) {
		this.entityLabel = sobjectLabel;
		return this;
	}
	
	public CompareUsersTabsAccessItem getEffectiveAccess() {
		// Precedence is DefaultOn, then DefaultOff, then Unassigned: one DefaultOn item anywhere
		// wins. An empty list gives Unassigned. The result is cached and is not recomputed after
		// setAccess.
		if (effectiveAccess == null) {
			// The synthesized item gets only an assign type; its proset is never set.
			effectiveAccess = new CompareUsersTabsAccessItem();
			
			// set default on
			boolean defaultOnPresent = access.stream().filter(it -> it.getAssignType() == TabAssignType.DefaultOn).findAny().isPresent();
			if (defaultOnPresent) {
				effectiveAccess.setAssignType(TabAssignType.DefaultOn);
			} else {
				boolean defaultOffPresent = access.stream().filter(it -> it.getAssignType() == TabAssignType.DefaultOff).findAny().isPresent();
				if (defaultOffPresent) {
					effectiveAccess.setAssignType(TabAssignType.DefaultOff);
				} else {
					effectiveAccess.setAssignType(TabAssignType.Unassigned);
				}				
			}
		}
		return effectiveAccess;
	}

	@Override
	public String getAccessCode() {
		// The code comes from the cached effective item, not from any single proset's item.
		return getEffectiveAccess().getAccessCode();
	}
	
	
	@Override
	public List<String> getDatagridLabels() {
		List<String> labels = new ArrayList<>();
		CompareUsersTabsAccessItem access = getEffectiveAccess();
		// Unassigned adds no label here, unlike system permissions, which add RENROTIX_UNASSIGNED.
		if (access.getAssignType() == TabAssignType.DefaultOn) {
			labels.add("RENROTIX_ASSIGNED");
		} else if (access.getAssignType() == TabAssignType.DefaultOff) {
			labels.add("RENROTIX_ASSIGNED_DISABLED");
		}
		
		return labels;
	}
}
