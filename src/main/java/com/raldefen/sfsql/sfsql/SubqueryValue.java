package com.raldefen.sfsql.sfsql;

/**
 * A semi-join or anti-join sub-query: Id IN (SELECT AccountId FROM Contact).
 */
public class SubqueryValue extends SoqlValue {
	private SoqlStatement statement;

	public void setStatement(SoqlStatement statement) {
		this.statement = statement;
	}

	@Override
	public String toString() {
		return "(" + statement + ")";
	}
}
