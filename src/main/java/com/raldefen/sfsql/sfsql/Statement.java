package com.raldefen.sfsql.sfsql;

/**
 * One statement of a parsed script. toString() prints the tree as SOQL/DML text.
 */
public abstract class Statement {
	private String source;
	private String sourceForm;

	/** Remembers the text the statement was parsed from, and how the tree printed at that time. */
	public void setSource(String source) {
		this.source = source;
		this.sourceForm = toString();
	}

	/** The original text while the tree is unchanged, otherwise the tree printed anew. */
	public String serialize() {
		String text = toString();
		return source != null && text.equals(sourceForm) ? source : text;
	}

	/** First keyword of the statement, lower case (select, update, delete, undelete, purge, find). */
	public abstract String getKeyword();
}
