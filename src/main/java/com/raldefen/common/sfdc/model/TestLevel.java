package com.raldefen.common.sfdc.model;

/**
 * Test level of a deployment. Default leaves the choice to Salesforce.
 */
public enum TestLevel {
	Default, NoTestRun, RunSpecifiedTests, RunLocalTests, RunAllTestsInOrg
}
