/*
 * The AND node of a condition; the base class prints both sides around this keyword.
 */
package com.raldefen.sfsql.sfsql;

public class And extends SoqlBinaryExpression {
	@Override
	protected String getOperator() {
		return "AND";
	}
}
