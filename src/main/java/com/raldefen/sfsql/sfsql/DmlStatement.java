package com.raldefen.sfsql.sfsql;

/**
 * Base of the DML statements: the object they act on and an optional WHERE.
 */
public abstract class DmlStatement extends Statement {
	private String object;
	private SoqlWhereClause whereClause;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public SoqlWhereClause getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(SoqlWhereClause whereClause) {
		this.whereClause = whereClause;
	}

	/** Prints "KEYWORD middle object [WHERE ...]" followed by the rest (SET list). */
	protected String print(String middle, String rest) {
		String where = whereClause == null ? "" : whereClause.toString();
		return getKeyword().toUpperCase() + middle + " " + object + rest + (where.isEmpty() ? "" : " " + where);
	}

	@Override
	public String toString() {
		return print(" FROM", "");
	}
}
