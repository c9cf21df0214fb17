/*
 * Describes one column of the metadata database: its Java-side name, database name and field type,
 * a length defaulting to 255, and an optional referenced table with a cascade-on-delete flag. The
 * last three are set through chainable setters.
 */
package com.raldefen.renrotix.internal.metadatadb;

import com.raldefen.common.core.model.FieldType;

public class MetadataDbField {

	private String javaName, dbName;
	private FieldType type;
	private int length = 255;
	private String refTable;
	private boolean deleteCascades;

	/**
	 * Uses the Java name as the database name too.
	 */
	public MetadataDbField(String javaName, FieldType type) {
		this(javaName, javaName, type);
	}
	
	public MetadataDbField(String javaName, String dbName, FieldType type) {
		this.javaName = javaName;
		this.dbName = dbName;
		this.type = type;
	}
	
	public String getJavaName() {
		return javaName;
	}

	public String getDbName() {
		return dbName;
	}

	public FieldType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public MetadataDbField setLength(int length) {
		this.length = length;
		return this;
	}

	public String getRefTable() {
		return refTable;
	}

	public MetadataDbField setRefTable(String refTable) {
		this.refTable = refTable;
		return this;
	}

	public boolean isDeleteCascades() {
		return deleteCascades;
	}

	public MetadataDbField setDeleteCascades(boolean deleteCascades) {
		this.deleteCascades = deleteCascades;
		return this;
	}
}
