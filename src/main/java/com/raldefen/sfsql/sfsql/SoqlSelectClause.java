/*
 * Keeps a SELECT list in order; callers change it through the live list getFields returns, and
 * toString prints items comma-separated.
 */
package com.raldefen.sfsql.sfsql;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SoqlSelectClause {
	private final List<SoqlSelectField> fields = new ArrayList<>();

	public List<SoqlSelectField> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return fields.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}
}
