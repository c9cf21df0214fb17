package com.raldefen.common.sfdc.model;

/**
 * Kind of Salesforce org. Production and developer orgs log in through login.salesforce.com,
 * sandboxes through test.salesforce.com.
 */
public enum OrgType {
	production, sandbox, devorg;

	public boolean isProduction() {
		return this == production;
	}

	public boolean isProductionLike() {
		return this != sandbox;
	}
}
