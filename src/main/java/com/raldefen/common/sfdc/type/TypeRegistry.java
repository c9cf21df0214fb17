package com.raldefen.common.sfdc.type;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;

import java.util.Date;
import java.util.List;

/**
 * Converts values to and from the Java types used for Salesforce field types: Boolean, Integer,
 * Long, Double, LocalDate and ZonedDateTime. Other types are kept as text.
 */
public class TypeRegistry {
	public static final TypeRegistry INSTANCE = new TypeRegistry();

	/**
	 * Types that have a conversion; values of the others are used as they are.
	 */
	public boolean isSupported(SfdcFieldType type) {
		if (type == null)
			return false;
		switch (type) {
		case boolean_: case int_: case long_: case double_: case currency: case percent: case date: case datetime:
			return true;
		default:
			return false;
		}
	}

	public Object toType(SfdcFieldType type, Object value) {
		return toType(type, value, null);
	}

	/**
	 * Formats, when given, are tried for numbers and dates written as text.
	 */
	public Object toType(SfdcFieldType type, Object value, List<String> formats) {
		if (value == null || type == null)
			return value;
		switch (type) {
		case boolean_:
			return TypeUtils.toBoolean(value);
		case int_:
			return TypeUtils.toInteger(value, formats);
		case long_:
			return TypeUtils.toLong(value, formats);
		case double_: case currency: case percent:
			return TypeUtils.toDouble(value, formats);
		case date:
			return TypeUtils.toDate(value, formats);
		case datetime:
			return TypeUtils.toDateTime(value, formats);
		case base64:
			return value;
		default:
			return TypeUtils.toString(value);
		}
	}

	/**
	 * Text form of a value, dates formatted with the first format when one is given.
	 */
	public String toString(SfdcFieldType type, Object value, List<String> formats) {
		if (type != null && type.isDate() && value != null && !(value instanceof String))
			value = TypeUtils.toDate(value);
		return TypeUtils.toString(value, formats, null);
	}

	public Date toUtilDate(Object value) {
		return TypeUtils.toUtilDate(value);
	}

	public Boolean toBoolean(Object value) {
		return TypeUtils.toBoolean(value);
	}
}
