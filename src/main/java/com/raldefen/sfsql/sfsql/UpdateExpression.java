/*
 * One SET assignment of an UPDATE: a target field name and its value, printed as field = value,
 * e.g. Name = 'x'.
 */
package com.raldefen.sfsql.sfsql;

public class UpdateExpression {
	private String field;
	private UpdateValue value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public UpdateValue getValue() {
		return value;
	}

	public void setValue(UpdateValue value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return field + " = " + value;
	}
}
