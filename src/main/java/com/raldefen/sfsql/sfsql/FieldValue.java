package com.raldefen.sfsql.sfsql;

/**
 * SET Field = OtherField: copies another field of the same record.
 */
public class FieldValue extends UpdateValue {
	public String getValue() {
		return text;
	}
}
