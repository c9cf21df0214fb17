/*
 * The OR node; inside an And the base class puts it in parentheses.
 */
package com.raldefen.sfsql.sfsql;

public class Or extends SoqlBinaryExpression {
	@Override
	protected String getOperator() {
		return "OR";
	}
}
