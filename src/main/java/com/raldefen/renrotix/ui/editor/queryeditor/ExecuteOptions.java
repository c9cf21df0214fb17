/*
 * Mutable holder of two execution flags, direct execution and inclusion of deleted records, whose
 * setters return the same instance so calls can be chained.
 */
package com.raldefen.renrotix.ui.editor.queryeditor;

public class ExecuteOptions {
	private boolean executeDirect;
	private boolean includeDeletedRecords;

	public boolean isExecuteDirect() {
		return executeDirect;
	}

	public ExecuteOptions setExecuteDirect(boolean executeDirect) {
		this.executeDirect = executeDirect;
		return this;
	}

	public boolean isIncludeDeletedRecords() {
		return includeDeletedRecords;
	}

	public ExecuteOptions setIncludeDeletedRecords(boolean includeDeletedRecords) {
		this.includeDeletedRecords = includeDeletedRecords;
		return this;
	}
}
