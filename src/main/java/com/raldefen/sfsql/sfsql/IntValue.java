/*
 * Integer.valueOf throws NumberFormatException for text that is not a whole int, such as "12.5".
 */
package com.raldefen.sfsql.sfsql;

public class IntValue extends UpdateValue {
	public Integer getValue() {
		return Integer.valueOf(text);
	}
}
