package com.raldefen.sfsql.sfsql;

/**
 * Base of And and Or. A child of the other kind is printed in parentheses.
 */
public abstract class SoqlBinaryExpression extends SoqlPredicateExpression {
	private SoqlPredicateExpression left;
	private SoqlPredicateExpression right;

	public void setLeft(SoqlPredicateExpression left) {
		this.left = left;
	}

	public void setRight(SoqlPredicateExpression right) {
		this.right = right;
	}

	protected abstract String getOperator();

	private String wrap(SoqlPredicateExpression e) {
		return e instanceof SoqlBinaryExpression && e.getClass() != getClass() ? "(" + e + ")" : String.valueOf(e);
	}

	@Override
	public String toString() {
		return wrap(left) + " " + getOperator() + " " + wrap(right);
	}
}
