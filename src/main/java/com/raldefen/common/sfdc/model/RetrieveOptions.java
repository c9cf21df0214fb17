package com.raldefen.common.sfdc.model;

/**
 * Options of a metadata retrieve into a target folder.
 */
public class RetrieveOptions {
	/**
	 * Deletes the target folder contents before the retrieved files are written.
	 */
	private boolean emptyTargetDir;
	private boolean ignoreWarnings;

	/**
	 * Deletes the target folder contents before the retrieved files are written.
	 */
	public boolean isEmptyTargetDir() {
		return emptyTargetDir;
	}

	public boolean isIgnoreWarnings() {
		return ignoreWarnings;
	}

	/**
	 * Deletes the target folder contents before the retrieved files are written.
	 * @return {@code this}.
	 */
	public RetrieveOptions setEmptyTargetDir(boolean emptyTargetDir) {
		this.emptyTargetDir = emptyTargetDir;
		return this;
	}

	public RetrieveOptions setIgnoreWarnings(boolean ignoreWarnings) {
		this.ignoreWarnings = ignoreWarnings;
		return this;
	}
}
