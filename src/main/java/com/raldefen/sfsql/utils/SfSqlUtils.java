package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.DmlStatement;
import com.raldefen.sfsql.sfsql.FieldValue;
import com.raldefen.sfsql.sfsql.FormulaValue;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlSobjectAliasableField;
import com.raldefen.sfsql.sfsql.SoqlSobjectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.StringValue;
import com.raldefen.sfsql.sfsql.UpdateExpression;
import com.raldefen.sfsql.sfsql.UpdateStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Parsing of SOQL/DML text and the conversions built on it. Syntax errors throw
 * SfSqlParseException, except in parse, which then returns no statements.
 */
public class SfSqlUtils {

	public static ParsedState parseToModel(String text) {
		return new ParsedState(new SfSqlParser(text).parseModel());
	}

	public static SfSqlVisitor parse(String text) {
		try {
			return new SfSqlVisitor(parseToModel(text).getModel().getStatements());
		} catch (SfSqlParseException e) {
			return new SfSqlVisitor(Collections.emptyList());
		}
	}

	/**
	 * Parses text that must hold exactly one statement of the given kind: select (or query),
	 * update, delete, undelete or purge.
	 */
	public static Statement parseToSingleStatement(String text, String kind) {
		List<Statement> stmts = parseToModel(text).getModel().getStatements();
		String keyword = kind.equalsIgnoreCase("query") ? "select" : kind.toLowerCase();
		if (stmts.size() != 1) {
			throw new IllegalArgumentException("Expected one " + keyword.toUpperCase() + " statement but found " + stmts.size());
		}
		if (!stmts.get(0).getKeyword().equals(keyword)) {
			throw new IllegalArgumentException("Expected a " + keyword.toUpperCase() + " statement but found "
					+ stmts.get(0).getKeyword().toUpperCase());
		}
		return stmts.get(0);
	}

	public static SoqlStmt parseSoql(String soql) {
		return new SoqlStmt((SoqlStatement) parseToSingleStatement(soql, "select"));
	}

	/** The statement's original text (less comments) while unchanged, else the statement printed anew. */
	public static String serialize(Statement stmt) {
		return stmt.serialize();
	}

	/**
	 * Replaces wildcard items of the SELECT list (*, Name*, *__c) with the matching fields that
	 * objectFields gives for the FROM object, skipping fields selected already. A query without
	 * wildcards is returned as written, less its comments.
	 */
	public static String expandSoql(String soql, Function<String, List<String>> objectFields) {
		SoqlStatement stmt = (SoqlStatement) parseToSingleStatement(soql, "select");
		List<SoqlSelectField> fields = stmt.getSelectClause().getFields();
		if (fields.stream().noneMatch(SfSqlUtils::isWildcard)) {
			return serialize(stmt);
		}
		Set<String> selected = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		fields.stream().filter(f -> f instanceof SoqlSobjectField && !isWildcard(f)).forEach(f -> selected.add(((SoqlSobjectField) f).getName()));
		List<String> available = objectFields.apply(stmt.getFromClause().getObject());
		List<SoqlSelectField> expanded = new ArrayList<>();
		for (SoqlSelectField f : fields) {
			if (!isWildcard(f)) {
				expanded.add(f);
				continue;
			}
			WildCardCompare pattern = new WildCardCompare(((SoqlSobjectField) f).getName(), false);
			for (String name : available) {
				if (pattern.matches(name) && selected.add(name)) {
					SoqlSobjectAliasableField field = new SoqlSobjectAliasableField();
					field.setName(name);
					expanded.add(field);
				}
			}
		}
		fields.clear();
		fields.addAll(expanded);
		return serialize(stmt);
	}

	private static boolean isWildcard(SoqlSelectField f) {
		return f instanceof SoqlSobjectField && ((SoqlSobjectField) f).getName().contains("*") && !((SoqlSobjectField) f).getName().contains(".");
	}

	/** DELETE [HARD] FROM X WHERE c  ->  SELECT Id FROM X WHERE c */
	public static String convertDeleteToSoqlStmt(String sql) {
		return toSoql((DmlStatement) parseToSingleStatement(sql, "delete"), Collections.emptyList(), false);
	}

	/** UNDELETE FROM X WHERE c  ->  SELECT Id FROM X WHERE IsDeleted = true AND (c) */
	public static String convertUndeleteToSoqlStmt(String sql) {
		return toSoql((DmlStatement) parseToSingleStatement(sql, "undelete"), Collections.emptyList(), true);
	}

	/** PURGE FROM X WHERE c  ->  SELECT Id FROM X WHERE IsDeleted = true AND (c) */
	public static String convertPurgeToSoqlStmt(String sql) {
		return toSoql((DmlStatement) parseToSingleStatement(sql, "purge"), Collections.emptyList(), true);
	}

	/**
	 * UPDATE X SET ... WHERE c  ->  SELECT Id, <fields the SET values read> FROM X WHERE c. A field
	 * copy reads its source field; a formula reads its target field and the fields formulaVars
	 * reports for its expression (formulaVars also validates the formula).
	 */
	public static String convertUpdateToSoqlStmt(String sql, Function<String, List<String>> formulaVars) {
		UpdateStatement stmt = (UpdateStatement) parseToSingleStatement(sql, "update");
		List<String> fields = new ArrayList<>();
		for (UpdateExpression expr : stmt.getUpdateExpressions()) {
			if (expr.getValue() instanceof FieldValue) {
				fields.add(((FieldValue) expr.getValue()).getValue());
			} else if (expr.getValue() instanceof FormulaValue) {
				String formula = getFormulaValue((FormulaValue) expr.getValue());
				fields.add(expr.getField());
				if (!formula.isEmpty()) {
					fields.addAll(formulaVars.apply(formula));
				}
			}
		}
		return toSoql(stmt, fields, false);
	}

	private static String toSoql(DmlStatement stmt, List<String> fields, boolean deletedOnly) {
		Set<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		List<String> select = new ArrayList<>();
		for (String field : fields) {
			if (seen.add(field) && !field.equalsIgnoreCase("Id")) {
				select.add(field);
			}
		}
		select.add(0, "Id");
		String where = stmt.getWhereClause() == null ? "" : stmt.getWhereClause().toString();
		if (deletedOnly) {
			where = where.isEmpty() ? "WHERE IsDeleted = true" : "WHERE IsDeleted = true AND (" + where.substring("WHERE ".length()) + ")";
		}
		return "SELECT " + String.join(", ", select) + " FROM " + stmt.getObject() + (where.isEmpty() ? "" : " " + where);
	}

	/** The expression inside formula(...). */
	public static String getFormulaValue(FormulaValue value) {
		String text = value.getText();
		return text.substring(text.indexOf('(') + 1, text.lastIndexOf(')')).trim();
	}

	/** The string without its quotes, with the backslash escapes resolved. */
	public static String getStringValue(StringValue value) {
		String text = value.getText();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				c = text.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
