/*
 * Kinds of setup entity, each carrying singular and plural display labels, the record field names
 * that hold its namespace, name and label, and a page name. A null field name means that kind is
 * built without that field. TabSet has none of the three, and ConnectedApplication,
 * ExternalSocialAccount and Network have no namespace field.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

public enum SetupEntityType {
	/**
	 * Arguments in order: label, plural label, namespace field, name field, label field, page
	 * name.
	 */
	ApexClass("Apex Class", "Apex Classes", "NamespacePrefix", "Name", null, "ClassAccess"),
	ApexPage("VF Page", "VF Pages", "NamespacePrefix", "Name", "MasterLabel", "PageAccess"),
	ConnectedApplication("Connected App", "Connected Apps", null, "Name", null, "ConnectedApps"),
	CustomPermission("Custom Permission", "Custom Permissions", "NamespacePrefix", "DeveloperName", "MasterLabel", "CustomPermissions"),
	
	ExternalDataSource("External Datasource", "External Datasources", "NamespacePrefix", "DeveloperName", "MasterLabel", "ExternalDataSourceAccess"),
	ExternalSocialAccount("External Social Account", "External Social Accounts", null, "DeveloperName", null, ""),
	NamedCredential("Named Credential", "Named Credentials", "NamespacePrefix", "DeveloperName", "MasterLabel", "NamedCredentialAccess"),
	Network("Community", "Communities", null, "Name", null, ""),
	TabSet("Tab", "Tabs", null, null, null, "");
	
	
	private String label;
	private String pluralLabel;
	
	/**
	 * Namespace field name on type record.
	 */
	private String namespaceField;
	private String nameField;
	private String labelField;
	/**
	 * Empty for ExternalSocialAccount, Network and TabSet, null for none of the constants.
	 */
	private String sfdcUIPageName;
	
	private SetupEntityType(String label, String pluralLabel, String namespaceField, String nameField, String labelField, String sfdcUIPageName) {
		this.label = label;
		this.pluralLabel = pluralLabel;
		
		this.namespaceField = namespaceField;
		this.nameField = nameField;
		this.labelField = labelField;
		this.sfdcUIPageName = sfdcUIPageName;
	}
	
	public String getPluralLabel() {
		return pluralLabel;
	}
	
	public String getLabelField() {
		return labelField;
	}
	
	public String getNameField() {
		return nameField;
	}
	
	public String getNamespaceField() {
		return namespaceField;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getSfdcUIPageName() {
		return sfdcUIPageName;
	}
}
