/*
 * Translates between database column type names and the application's FieldType values, in both
 * directions. The two mappings are not exact inverses. Reading accepts several names for one
 * FieldType, while writing picks a single name. So an "int4" column read back is written as
 * "int8", and a string field is written as "varchar(255)".
 */
package com.raldefen.dataloader.utils;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.FieldType;

public class MapToFieldTypes
{

	/**
	 * Names not listed throw BusinessException. A null dbType fails in the String switch with a
	 * NullPointerException before any case is tried.
	 */
	public static FieldType mapToFieldType(String dbType) {
		switch(dbType) {
			case "varchar":
				return FieldType.string;
				
			case "int4":
			case "int8":
				return FieldType.int_;
			case "float4":
			case "float8":
			case "numeric":
				return FieldType.double_;
				
			case "date":
				return FieldType.date;
			case "timestamp":
			case "timestamptz":
				return FieldType.datetime;
			case "bool":
				return FieldType.boolean_;
			
			default:
				throw new BusinessException("Unrecognized db type " + dbType);
		}
	}
	
	
	public static String mapToDbDataType(FieldType fieldType) {
		switch(fieldType) {
			case string:
				return "varchar(255)";
			case int_:
				return "int8";
			case double_:
				return "float8";
			case date:
				return "date";
			case datetime:
				return "timestamptz";
			case boolean_:
				return "bool";
			default:
				throw new BusinessException("Unrecognized Field type " + fieldType);
		}
	}
}
