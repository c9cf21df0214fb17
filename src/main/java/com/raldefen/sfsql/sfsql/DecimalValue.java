package com.raldefen.sfsql.sfsql;

/**
 * A decimal (or, in conditions, a currency literal such as USD5000), as its text.
 */
public class DecimalValue extends UpdateValue {
	public String getValue() {
		return text;
	}
}
