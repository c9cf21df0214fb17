/*
 * A call-stack entry carrying the code unit's type, name and row count; its setters return this so
 * calls can be chained.
 */
package com.raldefen.renrotix.internal.debuglogs.model;

public class DebugLogCallStackEntry extends DebugLogEntry {

	private String codeUnitName;
	private CodeUnitType codeUnitType;
	private Integer rows;

	public String getCodeUnitName() {
		return codeUnitName;
	}

	public DebugLogCallStackEntry setCodeUnitName(String name) {
		this.codeUnitName = name;
		return this;
	}

	public CodeUnitType getCodeUnitType() {
		return codeUnitType;
	}

	public DebugLogCallStackEntry setCodeUnitType(CodeUnitType type) {
		this.codeUnitType = type;
		return this;
	}

	public Integer getRows() {
		return rows;
	}

	public DebugLogCallStackEntry setRows(Integer rows) {
		this.rows = rows;
		return this;
	}

	/**
	 * Joins type and name, so Method and "Foo.bar" give "Method: Foo.bar"; an unset type prints as
	 * "null".
	 */
	public String getDisplayName() {
		return codeUnitType + ": " + codeUnitName;
	}

}
