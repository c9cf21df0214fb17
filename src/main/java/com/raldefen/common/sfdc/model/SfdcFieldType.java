package com.raldefen.common.sfdc.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.raldefen.common.core.model.FieldType;

/**
 * Salesforce field types, identified by the codes the describe calls return ("boolean", "int", ...).
 */
public enum SfdcFieldType {
	string, boolean_, int_, long_, double_, currency, percent, date, datetime, time, id, reference, picklist,
	multipicklist, combobox, textarea, phone, email, url, encryptedstring, base64, address, location, json, anyType;

	@JsonValue
	public String getCode() {
		return name().endsWith("_") ? name().substring(0, name().length() - 1) : name();
	}

	public boolean isBoolean() {
		return this == boolean_;
	}

	public boolean isDate() {
		return this == date;
	}

	public boolean isDatetime() {
		return this == datetime;
	}

	public boolean isBase64() {
		return this == base64;
	}

	/**
	 * Codes are matched ignoring case. A blank code gives null and an unknown one gives string.
	 */
	@JsonCreator
	public static SfdcFieldType fromCode(String code) {
		if (code == null || code.isBlank())
			return null;
		for (SfdcFieldType type : values()) {
			if (type.getCode().equalsIgnoreCase(code.trim()))
				return type;
		}
		return string;
	}

	public static SfdcFieldType of(FieldType type) {
		return type == null ? null : fromCode(type.getCode());
	}

	/**
	 * The generic field type with the same code, or string.
	 */
	public static FieldType toDataFieldType(SfdcFieldType type) {
		if (type == null)
			return null;
		for (FieldType ft : FieldType.values()) {
			if (ft.getCode().equalsIgnoreCase(type.getCode()))
				return ft;
		}
		return FieldType.string;
	}
}
