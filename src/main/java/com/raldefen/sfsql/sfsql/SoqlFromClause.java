package com.raldefen.sfsql.sfsql;

/**
 * FROM object, followed by its alias and USING SCOPE kept as text (extra).
 */
public class SoqlFromClause {
	private String object;
	private String extra = "";

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		return "FROM " + object + (extra.isEmpty() ? "" : " " + extra);
	}
}
