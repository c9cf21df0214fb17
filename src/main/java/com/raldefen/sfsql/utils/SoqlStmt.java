package com.raldefen.sfsql.utils;

import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.sfsql.sfsql.SoqlAliasedStatement;
import com.raldefen.sfsql.sfsql.SoqlExpressionField;
import com.raldefen.sfsql.sfsql.SoqlSelectField;
import com.raldefen.sfsql.sfsql.SoqlSobjectAliasableField;
import com.raldefen.sfsql.sfsql.SoqlStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Summary of one parsed query: its object, its columns and whether it ends with ALL ROWS.
 */
public class SoqlStmt {
	/** Functions whose column keeps the name of the field they wrap. */
	private static final Set<String> FIELD_FUNCTIONS = Set.of("tolabel", "format", "convertcurrency", "typeof");
	private final String sobject;
	private final List<SoqlField> fields;
	private final boolean allRows;

	SoqlStmt(SoqlStatement stmt) {
		this.sobject = stmt.getFromClause().getObject();
		this.fields = fieldsOf(stmt);
		this.allRows = stmt.isAllRows();
	}

	public String getSobject() {
		return sobject;
	}

	public List<SoqlField> getFields() {
		return fields;
	}

	public boolean isAllRows() {
		return allRows;
	}

	/**
	 * The columns of a query, named as the response names them: a field by its path, a sub-query by
	 * its relationship, toLabel/FORMAT/convertCurrency/TYPEOF by the wrapped field, and any other
	 * expression by its alias or else expr0, expr1, ... COUNT() and FIELDS(...) add no column.
	 */
	static List<SoqlField> fieldsOf(SoqlStatement stmt) {
		List<SoqlField> fields = new ArrayList<>();
		int expr = 0;
		for (SoqlSelectField f : stmt.getSelectClause().getFields()) {
			if (f instanceof SoqlSobjectAliasableField) {
				fields.add(new SoqlField(((SoqlSobjectAliasableField) f).getName()).setAlias(((SoqlSobjectAliasableField) f).getAlias()));
			} else if (f instanceof SoqlAliasedStatement) {
				fields.add(new SoqlField(((SoqlAliasedStatement) f).getStatement().getFromClause().getObject()));
			} else if (f instanceof SoqlExpressionField) {
				SoqlExpressionField e = (SoqlExpressionField) f;
				if (e.getFunction().equals("fields") || e.getText().replace(" ", "").equalsIgnoreCase("count()")) {
					continue;
				}
				if (e.getField() != null && FIELD_FUNCTIONS.contains(e.getFunction())) {
					fields.add(new SoqlField(e.getField()).setAlias(e.getAlias()));
				} else {
					fields.add(new SoqlField(e.getText()).setAlias(e.getAlias() != null ? e.getAlias() : "expr" + expr++));
				}
			}
		}
		return fields;
	}
}
