/*
 * Holds one roll-up summary filter criterion and renders it as a formula-like condition string.
 */
package com.raldefen.common.sfdc.model;

/**
 * One filter criterion of a roll-up summary field.
 */
public class SobjectFieldSummaryFilterItem {
	private String field;
	private String operation;
	private String value;
	private String valueField;

	public String getField() {
		return field;
	}

	public String getOperation() {
		return operation;
	}

	public String getValue() {
		return value;
	}

	public String getValueField() {
		return valueField;
	}

	/** The criterion as a formula-like condition, e.g. {@code Amount > '100'}. */
	public String getFormulaFormat() {
		// Operation codes map to symbols, e.g. "lessThan" gives "<"; an unknown code is written as
		// it is and a null one as an empty operator.
		String op = operation == null ? "" : switch (operation) {
			case "equals" -> "=";
			case "notEqual" -> "!=";
			case "lessThan" -> "<";
			case "greaterThan" -> ">";
			case "lessOrEqual" -> "<=";
			case "greaterOrEqual" -> ">=";
			default -> operation;
		};
		// A value field is written bare, otherwise the value is quoted, so field Amount,
		// "greaterThan" and value 100 give Amount > '100'; a null value gives ''.
		String right = valueField != null ? valueField : "'" + (value == null ? "" : value) + "'";
		return field + " " + op + " " + right;
	}

	public SobjectFieldSummaryFilterItem setField(String field) {
		this.field = field;
		return this;
	}

	public SobjectFieldSummaryFilterItem setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public SobjectFieldSummaryFilterItem setValue(String value) {
		this.value = value;
		return this;
	}

	public SobjectFieldSummaryFilterItem setValueField(String valueField) {
		this.valueField = valueField;
		return this;
	}
}
