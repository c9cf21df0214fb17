package com.raldefen.sfsql.sfsql;

/**
 * A function call (COUNT(Id), toLabel(Status), FIELDS(ALL), ...) or a TYPEOF block, kept as text.
 * function is the lower-case function name ("typeof" for TYPEOF); field is the single plain field
 * argument (the polymorphic field for TYPEOF), or null.
 */
public class SoqlExpressionField extends SoqlSelectField {
	private String text;
	private String function;
	private String field;
	private String alias;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String toString() {
		return alias == null ? text : text + " " + alias;
	}
}
