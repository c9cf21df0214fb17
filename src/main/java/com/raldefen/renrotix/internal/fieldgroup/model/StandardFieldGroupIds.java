/*
 * Ids of the built-in field groups, and FieldGroup.isAllFields compares against all_fields
 * ignoring case.
 */
package com.raldefen.renrotix.internal.fieldgroup.model;

public interface StandardFieldGroupIds {
	String all_fields = "all_fields";
	String all_except_system_fields = "all_except_system_fields";
	String all_standard_fields = "all_standard_fields";
	String all_custom_fields = "all_custom_fields";
}
