package com.raldefen.sfsql.sfsql;

/**
 * A SELECT query. The clauses after WHERE are validated by the parser but kept as text (tail).
 */
public class SoqlStatement extends Statement {
	private SoqlSelectClause selectClause;
	private SoqlFromClause fromClause;
	private SoqlWhereClause whereClause;
	private String tail = "";
	private boolean allRows;

	public SoqlSelectClause getSelectClause() {
		return selectClause;
	}

	public void setSelectClause(SoqlSelectClause selectClause) {
		this.selectClause = selectClause;
	}

	public SoqlFromClause getFromClause() {
		return fromClause;
	}

	public void setFromClause(SoqlFromClause fromClause) {
		this.fromClause = fromClause;
	}

	public SoqlWhereClause getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(SoqlWhereClause whereClause) {
		this.whereClause = whereClause;
	}

	/** WITH, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET, FOR, UPDATE and ALL ROWS as one text. */
	public void setTail(String tail) {
		this.tail = tail;
	}

	public boolean isAllRows() {
		return allRows;
	}

	public void setAllRows(boolean allRows) {
		this.allRows = allRows;
	}

	@Override
	public String getKeyword() {
		return "select";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SELECT ").append(selectClause).append(' ').append(fromClause);
		String where = whereClause == null ? "" : whereClause.toString();
		if (!where.isEmpty()) {
			sb.append(' ').append(where);
		}
		if (!tail.isEmpty()) {
			sb.append(' ').append(tail);
		}
		return sb.toString();
	}
}
