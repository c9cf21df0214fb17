/*
 * Maps one source object and field to a target object and field.
 */
package com.raldefen.renrotix.internal.comparefields.model;

public class CompareFieldsMappingItem {
	public String sourceObject;
	public String targetObject;
	public String sourceField;
	public String targetField;

}
