package com.raldefen.dataloader.common.model;

/**
 * A file or folder on the file system or on Google Drive; for Drive it names the data account.
 */
public class GlobalPath {
	private GlobalPathType type = GlobalPathType.file_system;
	private String path;
	private String accountId;
	private String accountName;

	public GlobalPathType getType() {
		return type;
	}

	public GlobalPath setType(GlobalPathType type) {
		this.type = type;
		return this;
	}

	public String getPath() {
		return path;
	}

	public GlobalPath setPath(String path) {
		this.path = path;
		return this;
	}

	public String getAccountId() {
		return accountId;
	}

	public GlobalPath setAccountId(String accountId) {
		this.accountId = accountId;
		return this;
	}

	public String getAccountName() {
		return accountName;
	}

	public GlobalPath setAccountName(String accountName) {
		this.accountName = accountName;
		return this;
	}
}
