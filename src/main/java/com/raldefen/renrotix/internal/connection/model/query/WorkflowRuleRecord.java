/*
 * Typed getters that read a workflow rule record's namespace prefix, table enum or id, and active
 * flag.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public class WorkflowRuleRecord extends SfdcRecord {

	public String getNamespace() {
		return getString("Namespaceprefix");
	}

	public String getTableEnumOrId() {
		return getString("TableEnumOrId");
	}

	public boolean isActive() {
		return getBoolean("active");
	}
}
