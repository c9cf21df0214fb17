package com.raldefen.sfsql.sfsql;

/**
 * A value of a condition or of an UPDATE's SET. Literals keep their source text, printed as is.
 */
public abstract class SoqlValue {
	protected String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
