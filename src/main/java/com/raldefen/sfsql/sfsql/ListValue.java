package com.raldefen.sfsql.sfsql;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A value list of IN, NOT IN, INCLUDES or EXCLUDES.
 */
public class ListValue extends SoqlValue {
	private final List<SoqlValue> values = new ArrayList<>();

	public List<SoqlValue> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return values.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
	}
}
