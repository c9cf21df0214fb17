/*
 * Typed getters for a validation rule record, each reading one named field through the inherited
 * record accessors.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public class ValidationRuleRecord extends SfdcRecord {


	public String getNamespace() {
		return getString("Namespaceprefix");
	}

	public boolean isActive() {
		return getBoolean("Active");
	}

	public String getErrorDisplayField() {
		return getString("ErrorDisplayField");
	}

	public String getErrorMessage() {
		return getString("ErrorMessage");
	}

	public String getValidationName() {
		return getString("ValidationName");
	}
}
