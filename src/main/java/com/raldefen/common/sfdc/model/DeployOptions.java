/*
 * Mutable deploy options with chained setters. By default a deploy rolls back on error, is sent as
 * a single package, uses the Default test level, names no tests, applies no standard
 * transformations and allows 1000 poll requests.
 */
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a metadata deploy. A testLevel of Default sends no test level.
 */
public class DeployOptions {
	private boolean allowMissingFiles;
	private boolean autoUpdatePackage;
	private boolean checkOnly;
	private boolean ignoreWarnings;
	private boolean purgeOnDelete;
	/**
	 * On by default, so a failure in any component leaves the target unchanged.
	 */
	private boolean rollbackOnError = true;
	/**
	 * On by default: the deploy zip is read as one package with its package.xml at the root.
	 */
	private boolean singlePackage = true;
	private TestLevel testLevel = TestLevel.Default;
	/**
	 * Test names kept as given; the setter stores the caller's list itself and the getter returns
	 * it, so later edits on either side show here.
	 */
	private List<String> runTests = new ArrayList<>();
	/**
	 * Held by reference like runTests, so adding to the list returned by
	 * getStandardTransformations changes these options.
	 */
	private List<DeployTransformation> standardTransformations = new ArrayList<>();
	private int maxPollRequests = 1000;

	public boolean isAllowMissingFiles() {
		return allowMissingFiles;
	}

	public boolean isAutoUpdatePackage() {
		return autoUpdatePackage;
	}

	public boolean isCheckOnly() {
		return checkOnly;
	}

	public boolean isIgnoreWarnings() {
		return ignoreWarnings;
	}

	public boolean isPurgeOnDelete() {
		return purgeOnDelete;
	}

	public boolean isRollbackOnError() {
		return rollbackOnError;
	}

	public boolean isSinglePackage() {
		return singlePackage;
	}

	public TestLevel getTestLevel() {
		return testLevel;
	}

	public List<String> getRunTests() {
		return runTests;
	}

	public List<DeployTransformation> getStandardTransformations() {
		return standardTransformations;
	}

	public int getMaxPollRequests() {
		return maxPollRequests;
	}

	public DeployOptions setAllowMissingFiles(boolean allowMissingFiles) {
		this.allowMissingFiles = allowMissingFiles;
		return this;
	}

	public DeployOptions setAutoUpdatePackage(boolean autoUpdatePackage) {
		this.autoUpdatePackage = autoUpdatePackage;
		return this;
	}

	public DeployOptions setCheckOnly(boolean checkOnly) {
		this.checkOnly = checkOnly;
		return this;
	}

	public DeployOptions setIgnoreWarnings(boolean ignoreWarnings) {
		this.ignoreWarnings = ignoreWarnings;
		return this;
	}

	public DeployOptions setPurgeOnDelete(boolean purgeOnDelete) {
		this.purgeOnDelete = purgeOnDelete;
		return this;
	}

	public DeployOptions setRollbackOnError(boolean rollbackOnError) {
		this.rollbackOnError = rollbackOnError;
		return this;
	}

	public DeployOptions setSinglePackage(boolean singlePackage) {
		this.singlePackage = singlePackage;
		return this;
	}

	public DeployOptions setTestLevel(TestLevel testLevel) {
		this.testLevel = testLevel;
		return this;
	}

	public DeployOptions setRunTests(List<String> runTests) {
		// Passing null replaces the empty default list with null.
		this.runTests = runTests;
		return this;
	}

	public DeployOptions setStandardTransformations(List<DeployTransformation> standardTransformations) {
		this.standardTransformations = standardTransformations;
		return this;
	}

	public DeployOptions setMaxPollRequests(int maxPollRequests) {
		this.maxPollRequests = maxPollRequests;
		return this;
	}
}
