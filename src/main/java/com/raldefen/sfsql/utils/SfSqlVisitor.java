package com.raldefen.sfsql.utils;

import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects the queries of a parsed script and what they select.
 */
public class SfSqlVisitor {
	private final List<SoqlStatement> soqlStatements;

	SfSqlVisitor(List<Statement> statements) {
		this.soqlStatements = statements.stream().filter(s -> s instanceof SoqlStatement).map(s -> (SoqlStatement) s)
				.collect(Collectors.toList());
	}

	public List<SoqlStatement> getSoqlStatements() {
		return soqlStatements;
	}

	/** The columns of all queries, see SoqlStmt.fieldsOf. */
	public List<SoqlField> getSelectedFields() {
		return soqlStatements.stream().flatMap(s -> SoqlStmt.fieldsOf(s).stream()).collect(Collectors.toList());
	}

	/** The child relationships selected by sub-queries, e.g. Contacts for (SELECT Id FROM Contacts). */
	public List<String> getSelectedChildFields() {
		return soqlStatements.stream().flatMap(s -> s.getSelectClause().getFields().stream())
				.filter(f -> f instanceof SoqlAliasedStatement)
				.map(f -> ((SoqlAliasedStatement) f).getStatement().getFromClause().getObject()).collect(Collectors.toList());
	}
}
