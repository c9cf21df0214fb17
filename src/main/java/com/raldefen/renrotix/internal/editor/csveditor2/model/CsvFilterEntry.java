/*
 * Holds one filter condition as three strings: a column, an operator and a value; each setter
 * returns the entry itself, so a condition can be built in one chained expression.
 */
package com.raldefen.renrotix.internal.editor.csveditor2.model;

public class CsvFilterEntry {
	private String column;
	private String operator;
	private String value;

	public String getColumn() {
		return column;
	}

	public CsvFilterEntry setColumn(String column) {
		this.column = column;
		return this;
	}

	public String getOperator() {
		return operator;
	}

	public CsvFilterEntry setOperator(String operator) {
		this.operator = operator;
		return this;
	}

	public String getValue() {
		return value;
	}

	public CsvFilterEntry setValue(String value) {
		this.value = value;
		return this;
	}
}
