package com.raldefen.common.core.model;

/**
 * How an item differs from its counterpart: added, updated, deleted or unchanged.
 */
public enum ChangeType {
	none, add, update, delete;

	public boolean isAdd() {
		return this == add;
	}

	public boolean isUpdate() {
		return this == update;
	}

	public boolean isDelete() {
		return this == delete;
	}
}
