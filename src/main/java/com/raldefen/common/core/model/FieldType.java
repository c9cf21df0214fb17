package com.raldefen.common.core.model;

/**
 * Data type of a field. Codes are the Salesforce describe type names ("boolean", "int", ...);
 * constants whose code is a Java keyword carry a trailing underscore.
 */
public enum FieldType {
	string, textarea, boolean_("boolean"), int_("int"), long_("long"), double_("double"), currency, percent,
	date, datetime, time, id, reference, picklist, multipicklist, combobox, email, phone, url,
	address, location, json, encryptedstring, base64, anyType;

	private final String code;

	FieldType() {
		this.code = name();
	}

	FieldType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public boolean isBase64() {
		return this == base64;
	}

	/**
	 * Case-insensitive lookup by code, also accepting the constant name ("boolean" or "boolean_").
	 * Throws IllegalArgumentException for an unknown or blank code.
	 */
	public static FieldType fromCode(String code) {
		for (FieldType type : values()) {
			if (type.code.equalsIgnoreCase(code) || type.name().equalsIgnoreCase(code)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown field type [" + code + "]");
	}
}
