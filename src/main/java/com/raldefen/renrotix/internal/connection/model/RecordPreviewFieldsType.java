/*
 * Three field-selection modes; each is-method compares this against one constant, so exactly one
 * of them returns true for any value.
 */
package com.raldefen.renrotix.internal.connection.model;

public enum RecordPreviewFieldsType {
	all_fields, name_fields, preview_fields;

	public boolean isAll() {
		if (this == all_fields)
			return true;
		return false;
	}

	public boolean isPreview() {
		if (this == preview_fields)
			return true;
		return false;
	}

	public boolean isName() {
		if (this == name_fields)
			return true;
		return false;
	}
}
