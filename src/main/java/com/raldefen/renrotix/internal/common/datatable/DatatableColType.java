/*
 * Lists the column types and maps them to and from FieldType: text pairs with string and number
 * with double_, while every other constant is matched by identical name, and FieldTypes with no
 * matching column type fall back to text.
 */
package com.raldefen.renrotix.internal.common.datatable;

import com.raldefen.common.core.model.FieldType;

public enum DatatableColType {
	text, number, boolean_, date, datetime, percent, int_, url;
	
	public boolean isNumberBased() {
		if(this == number || this == percent|| this == int_) {
			return true;
		}
		return false;
	}
	
	public boolean isTemporalBased() {
		if(this == date || this == datetime) {
			return true;
		}
		return false;
	}

	public FieldType getFieldType() {
		if(this == text) {
			return FieldType.string;
		}
		
		if(this == number) {
			return FieldType.double_;
		}
		
		return FieldType.valueOf(name());
	}

	/**
	 * Catches any exception from valueOf, so a null or unknown name yields null instead of
	 * throwing.
	 */
	public static DatatableColType valueOfOrNull(String value) {
		try {
			return valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}

	public static DatatableColType valueOf(FieldType type) {
		if(type == FieldType.double_) {
			return number;
		}
		
		DatatableColType colType = DatatableColType.valueOfOrNull(type.name());
		return colType != null ? colType : text;
	}

}
