package com.raldefen.sfsql.sfsql;

import java.util.stream.Collectors;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * WHERE condition. The parser puts one expression in the list; several are joined with AND.
 */
public class SoqlWhereClause {
	private final EList<SoqlPredicateExpression> expressions = new BasicEList<>();

	public EList<SoqlPredicateExpression> getExpressions() {
		return expressions;
	}

	@Override
	public String toString() {
		if (expressions.isEmpty()) {
			return "";
		}
		return "WHERE " + expressions.stream()
				.map(e -> expressions.size() > 1 && e instanceof Or ? "(" + e + ")" : e.toString())
				.collect(Collectors.joining(" AND "));
	}
}
