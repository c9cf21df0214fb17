/*
 * One comparison of a condition, printed as source, operator literal and value joined by single
 * spaces.
 */
package com.raldefen.sfsql.sfsql;

/**
 * One comparison: source operator value, e.g. CreatedDate >= 2020-01-01T00:00:00Z.
 */
public class SoqlPredicateEntry extends SoqlPredicateExpression {
	private SoqlSelectField source;
	private Operator operator;
	private SoqlValue value;

	public void setSource(SoqlSelectField source) {
		this.source = source;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public void setValue(SoqlValue value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// operator must be set before printing; a null source or value is printed as the word
		// null.
		return source + " " + operator.getLiteral() + " " + value;
	}
}
