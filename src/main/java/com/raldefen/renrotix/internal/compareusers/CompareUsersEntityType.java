/*
 * Lists the categories the user comparison can show, each with a display label. isAccessRelated is
 * false for six of them (Details, Permsets, PermsetGroups, PermsetLicenses, PublicGroups, Queues)
 * and true for the other twelve. Each constant maps to a SetupEntityType by its constant name, not
 * by its label.
 */
package com.raldefen.renrotix.internal.compareusers;

import com.raldefen.renrotix.internal.usersmgmt.model.SetupEntityType;

public enum CompareUsersEntityType {
	Details("Details"),
	Objects("Objects"),
	Fields("Fields"),
	ApexClass("Classes"),
	ApexPage("VF Pages"),
	ConnectedApplication("Connected Apps"),
	CustomPermission("Custom Perms"),
	ExternalDataSource("External Datasources"),
	ExternalSocialAccount("External Social Accounts"),
	NamedCredential("Named Credentials"),
	Network("Communities"),
	Tabs("Tabs"),
	Permsets("Permsets"),
	PermsetGroups("Permset Groups"),
	PublicGroups("Public Groups"),
	Queues("Queues"),
	PermsetLicenses("Permset Licenses"),
	SystemPerms("System Perms")
	;
	
	private String label;
	
	private CompareUsersEntityType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
	
	/**
	 * Checked case by case against the six listed constants; any constant added later counts as
	 * access related unless it is added to this list.
	 */
	public boolean isAccessRelated () {
		if (this == CompareUsersEntityType.Details
				|| this == CompareUsersEntityType.Permsets
				|| this == CompareUsersEntityType.PermsetGroups
				|| this == CompareUsersEntityType.PermsetLicenses
				|| this == CompareUsersEntityType.PublicGroups
				|| this == CompareUsersEntityType.Queues)
		{
			return false;
		}
		
		return true;
	}

	public SetupEntityType getSetupEntityType() {
		// Throws IllegalArgumentException when SetupEntityType has no constant of the same name,
		// so callers should check isSetupEntity first.
		return SetupEntityType.valueOf(this.name());
	}
	
	// True when a SetupEntityType constant of the same name exists
	public boolean isSetupEntity() {
		// Any exception from valueOf is caught and turned into false, so this method never throws
		// for a missing name.
		try {
			SetupEntityType.valueOf(this.name());
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
}
