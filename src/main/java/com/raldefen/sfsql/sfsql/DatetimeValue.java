package com.raldefen.sfsql.sfsql;

/**
 * A date, a datetime or a date literal such as YESTERDAY or LAST_N_DAYS:7, as its text.
 */
public class DatetimeValue extends SoqlValue {
	public void setValue(String value) {
		this.text = value;
	}
}
