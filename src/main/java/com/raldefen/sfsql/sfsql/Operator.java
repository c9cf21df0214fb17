/*
 * Comparison operators of a predicate; getLiteral gives the SOQL text SoqlPredicateEntry prints,
 * e.g. NOT_IN as "NOT IN".
 */
package com.raldefen.sfsql.sfsql;

public enum Operator {
	EQUALS("="), NOT_EQUALS("!="), LESS_THAN("<"), LESS_THAN_EQUALS_TO("<="), GREATER_THAN(">"),
	GREATER_THAN_EQUALS_TO(">="), LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), INCLUDES("INCLUDES"), EXCLUDES("EXCLUDES");

	private final String literal;

	private Operator(String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return literal;
	}
}
