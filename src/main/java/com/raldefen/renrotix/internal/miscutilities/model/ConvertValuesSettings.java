/*
 * Holds the options for a value-conversion tool as public fields on a JsonSerializable type.
 * Dedupe, blank-line removal and trimming default to on, and each query defaults to 500 values.
 */
package com.raldefen.renrotix.internal.miscutilities.model;

import com.raldefen.common.core.json.JsonSerializable;

public class ConvertValuesSettings implements JsonSerializable {
	public boolean dedupe = true;
	public boolean removeBlankLines = true;
	public boolean trim = true;
	public String sort;
	public String convertIds;
	public boolean extractIds;
	public boolean formatForQuery;
	public boolean statsWith;
	public String statsWithText;
	public boolean endsWith;
	public String endsWithText;
	public String queryPrefix;
	public int valuesPerQuery = 500;
}
