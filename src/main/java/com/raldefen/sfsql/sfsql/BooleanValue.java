/*
 * Boolean.valueOf gives true only for "true" in any case; any other text gives false.
 */
package com.raldefen.sfsql.sfsql;

public class BooleanValue extends UpdateValue {
	public Boolean getValue() {
		return Boolean.valueOf(text);
	}
}
