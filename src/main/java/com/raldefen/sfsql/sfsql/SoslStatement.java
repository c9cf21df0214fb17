package com.raldefen.sfsql.sfsql;

/**
 * A SOSL search (FIND ...), kept as its source text.
 */
public class SoslStatement extends Statement {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getKeyword() {
		return "find";
	}

	@Override
	public String toString() {
		return text;
	}
}
