package com.raldefen.sfsql.sfsql;

/**
 * A sub-query in a SELECT list, e.g. (SELECT Id FROM Contacts).
 */
public class SoqlAliasedStatement extends SoqlSelectField {
	private SoqlStatement statement;

	public SoqlStatement getStatement() {
		return statement;
	}

	public void setStatement(SoqlStatement statement) {
		this.statement = statement;
	}

	@Override
	public String toString() {
		return "(" + statement + ")";
	}
}
