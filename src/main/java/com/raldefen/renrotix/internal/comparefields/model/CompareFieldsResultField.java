/*
 * Holds one field's comparison result: the source and target field names, a status, error text and
 * per-attribute values, all as strings.
 */
package com.raldefen.renrotix.internal.comparefields.model;

public class CompareFieldsResultField {
	public String sourceField;
	public String targetField;
	public String status;
	public String sourceFieldInfo;
	public String targetFieldInfo;
	public String error;
	
	public String label;
	public String length;
	public String defaultValue;
	public String externalId;
	public String required;
	public String precision;
	public String scale;
	public String unique;
	public String type;
	public String picklists;
	public String formula;
}
