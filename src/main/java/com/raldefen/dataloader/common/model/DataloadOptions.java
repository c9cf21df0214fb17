package com.raldefen.dataloader.common.model;

/**
 * Options of one dataloader process, written by the app to a temporary JSON file (see
 * DataloadConfig.initGlobalOptions). They describe the environment for logging and notifications.
 */
public class DataloadOptions {
	private String env;
	private String envId;
	private String renrotixEdition;
	private String renrotixVersion;
	private String licenseKey;
	private boolean debug;
	// the app writes a new temporary options file for every run, so it is deleted once read
	private boolean cleanup = true;
	private boolean errorLogging;

	public String getEnv() {
		return env;
	}

	public DataloadOptions setEnv(String env) {
		this.env = env;
		return this;
	}

	public String getEnvId() {
		return envId;
	}

	public DataloadOptions setEnvId(String envId) {
		this.envId = envId;
		return this;
	}

	public String getRenrotixEdition() {
		return renrotixEdition;
	}

	public DataloadOptions setRenrotixEdition(String renrotixEdition) {
		this.renrotixEdition = renrotixEdition;
		return this;
	}

	public String getRenrotixVersion() {
		return renrotixVersion;
	}

	public DataloadOptions setRenrotixVersion(String renrotixVersion) {
		this.renrotixVersion = renrotixVersion;
		return this;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public DataloadOptions setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
		return this;
	}

	public boolean isDebug() {
		return debug;
	}

	public DataloadOptions setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public boolean isCleanup() {
		return cleanup;
	}

	public boolean isErrorLogging() {
		return errorLogging;
	}
}
