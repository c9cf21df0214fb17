/*
 * Carries the options for a user import: a suffix, a batch size and the action to take. The action
 * is reduced to an insert or update decision.
 */
package com.raldefen.renrotix.internal.usersmgmt;

public class UserImportOptions {

	private String suffix;
	private int batchSize;
	private String action;

	public String getSuffix() {
		return suffix;
	}

	public UserImportOptions setSuffix(String suffix) {
		this.suffix = suffix;
		return this;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public UserImportOptions setBatchSize(int batchSize) {
		this.batchSize = batchSize;
		return this;
	}

	public String getAction() {
		return action;
	}

	public UserImportOptions setAction(String idExistsAction) {
		this.action = idExistsAction;
		return this;
	}

	public boolean isActionInsert() {
		return "insert".equalsIgnoreCase(action);
	}

	public boolean isActionUpdate() {
		// Any action other than "insert" counts as an update, including null or an unknown value.
		return !isActionInsert();
	}

}
