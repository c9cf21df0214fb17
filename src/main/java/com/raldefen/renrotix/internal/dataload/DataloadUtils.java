/*
 * Classifies dataload step type strings by comparing them, ignoring case, with fixed literals, and
 * joins string lists for display. Because the comparison is made on the literal, a null type
 * returns false from every check.
 */
package com.raldefen.renrotix.internal.dataload;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloadUtils {
	private static final Logger logger  = LoggerFactory.getLogger(DataloadUtils.class);

	public static boolean isExport(String type) {
		return "export".equalsIgnoreCase(type);
	}

	public static boolean isExportAll(String type) {
		return "export_all".equalsIgnoreCase(type);
	}

	public static boolean isInsert(String type) {
		return "insert".equalsIgnoreCase(type);
	}

	/**
	 * Insert, upsert and update count as imports, but delete does not; for example "UPSERT" is
	 * true and "delete" is false.
	 */
	public static boolean isImport(String type) {

		return isInsert(type) || isUpsert(type) || isUpdate(type);
	}
	
	public static boolean isUpsert(String type) {
		return "upsert".equalsIgnoreCase(type);
	}

	public static boolean isUpdate(String type) {
		return "update".equalsIgnoreCase(type);
	}
	
	public static boolean isDelete(String type) {
		return "delete".equalsIgnoreCase(type);
	}
	
	/**
	 * Only sql_delete and sql_update count; plain delete and update are not SQL-based.
	 */
	public static boolean isSqlBased(String type) {
		return isSqlDelete(type) || isSqlUpdate(type);
	}
	
	public static boolean isSqlDelete(String type) {
		return "sql_delete".equalsIgnoreCase(type);
	}

	public static boolean isSqlUpdate(String type) {
		return "sql_update".equalsIgnoreCase(type);
	}	
	
	/**
	 * A null list gives an empty string; ["a", "b"] gives "a, b".
	 */
	public static String toSpacedCsv(List<String> values) {
		if (values == null) {
			return "";
		}
		
		return values.stream().collect(Collectors.joining(", "));
	}

}
