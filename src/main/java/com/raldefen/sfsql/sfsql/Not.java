/*
 * Negation of a condition; a nested And or Or is put in parentheses, so NOT covers the whole
 * group, e.g. NOT (A = 1 OR B = 2).
 */
package com.raldefen.sfsql.sfsql;

public class Not extends SoqlPredicateExpression {
	private SoqlPredicateExpression expression;

	public void setExpression(SoqlPredicateExpression expression) {
		this.expression = expression;
	}

	@Override
	public String toString() {
		return "NOT " + (expression instanceof SoqlBinaryExpression ? "(" + expression + ")" : expression);
	}
}
