/*
 * Chainable options for a user search: flags for login history and setup audit, a settings key,
 * and a dialog title and message.
 */
package com.raldefen.renrotix.internal.usersmgmt.model;

public class UserSearchCriteriaOptions {
	private boolean loginHistory;
	private boolean setupAudit;
	private String settingsKey;
	private String dialogTitle;
	private String dialogMessage;
	
	public boolean isLoginHistory() {
		return loginHistory;
	}
	/**
	 * The showTime argument sets the login-history flag.
	 */
	public UserSearchCriteriaOptions setLoginHistory(boolean showTime) {
		this.loginHistory = showTime;
		return this;
	}
	
	public String getSettingsKey() {
		return settingsKey;
	}
	public UserSearchCriteriaOptions setSettingsKey(String settingsKey) {
		this.settingsKey = settingsKey;
		return this;
	}
	public String getDialogTitle() {
		return dialogTitle;
	}
	public UserSearchCriteriaOptions setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
		return this;
	}
	public String getDialogMessage() {
		return dialogMessage;
	}
	public UserSearchCriteriaOptions setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
		return this;
	}
	public boolean isSetupAudit() {
		return setupAudit;
	}
	public UserSearchCriteriaOptions setSetupAudit(boolean setupAudit) {
		this.setupAudit = setupAudit;
		return this;
	}
}
