/*
 * A mutable holder for developer settings: three environment-or-text values, two more strings and
 * five Boolean flags, with no logic beyond plain getters and setters. Each setter returns the same
 * instance, so values can be set in one chained expression, such as new
 * DevSettings().setDev(true).setEnvironment(env).
 */
package com.raldefen.renrotix.internal.settings.model;

import com.raldefen.common.core.network.Environment;

public class DevSettings {
	/**
	 * The flags use Boolean wrappers rather than boolean, so a flag that was never set reads as
	 * null, which callers can tell apart from an explicit false.
	 */
	private Boolean usageStatsEnabled;

	private Boolean errorStatsEnabled;
	
	private Boolean ignoreDialogSettings;
	
	private Environment environment;
	
	private String updateErrorSimulationCode;
	
	private String dataloaderPath;
	
	private Environment licEnvironment;
	
	private String productEdition;
	
	private Boolean ignoreNetworkError;
	
	private Boolean dev;

	public Boolean getUsageStatsEnabled() {
		return usageStatsEnabled;
	}

	/**
	 * Returning this instead of void is what makes setter chaining work; this pattern holds for
	 * every setter in the class.
	 */
	public DevSettings setUsageStatsEnabled(Boolean usageStatsEnabled) {
		this.usageStatsEnabled = usageStatsEnabled;
		return this;
	}

	public Boolean getErrorStatsEnabled() {
		return errorStatsEnabled;
	}

	public DevSettings setErrorStatsEnabled(Boolean errorStatsEnabled) {
		this.errorStatsEnabled = errorStatsEnabled;
		return this;
	}

	public Boolean getIgnoreDialogSettings() {
		return ignoreDialogSettings;
	}

	public DevSettings setIgnoreDialogSettings(Boolean ignoreDialogSettings) {
		this.ignoreDialogSettings = ignoreDialogSettings;
		return this;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public DevSettings setEnvironment(Environment environment) {
		this.environment = environment;
		return this;
	}

	public String getUpdateErrorSimulationCode() {
		return updateErrorSimulationCode;
	}

	public DevSettings setUpdateErrorSimulationCode(String updateErrorSimulationCode) {
		this.updateErrorSimulationCode = updateErrorSimulationCode;
		return this;
	}

	public String getDataloaderPath() {
		return dataloaderPath;
	}

	public DevSettings setDataloaderPath(String dataloaderPath) {
		this.dataloaderPath = dataloaderPath;
		return this;
	}

	public Environment getLicEnvironment() {
		return licEnvironment;
	}

	public DevSettings setLicEnvironment(Environment licEnvironment) {
		this.licEnvironment = licEnvironment;
		return this;
	}

	public String getProductEdition() {
		return productEdition;
	}

	public DevSettings setProductEdition(String productEdition) {
		this.productEdition = productEdition;
		return this;
	}

	public Boolean getIgnoreNetworkError() {
		return ignoreNetworkError;
	}

	public DevSettings setIgnoreNetworkError(Boolean ignoreNetworkError) {
		this.ignoreNetworkError = ignoreNetworkError;
		return this;
	}

	public Boolean getDev() {
		return dev;
	}

	public DevSettings setDev(Boolean dev) {
		this.dev = dev;
		return this;
	}
}
