/*
 * Models an UPDATE whose SET assignments sit in order in a live list that the parser appends to;
 * printing passes them to the inherited print helper.
 */
package com.raldefen.sfsql.sfsql;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * UPDATE object SET field = value, ... [WHERE ...]
 */
public class UpdateStatement extends DmlStatement {
	private final List<UpdateExpression> updateExpressions = new ArrayList<>();

	public List<UpdateExpression> getUpdateExpressions() {
		return updateExpressions;
	}

	@Override
	public String getKeyword() {
		return "update";
	}

	@Override
	public String toString() {
		// Assignments are joined with comma-space after SET, e.g. A = 1, B = C.
		return print("", " SET " + updateExpressions.stream().map(String::valueOf).collect(Collectors.joining(", ")));
	}
}
