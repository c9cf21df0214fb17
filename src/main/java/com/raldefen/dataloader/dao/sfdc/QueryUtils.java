/*
 * Parses the query text and, when it holds exactly one SOQL statement with both select and from
 * clauses, passes every field name of the from object to SfSqlUtils.expandSoql and returns its
 * result.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class QueryUtils {

	public static String processQuery(SfdcConnection conn, String query) {
		if (StringUtils.isBlank(query)) {
			return query;
		}

		SfSqlVisitor visitor = SfSqlUtils.parse(query);
		// Blank text, several statements or a missing clause return the query unchanged.
		if (visitor.getSoqlStatements().size() != 1) {
			return query;
		}

		SoqlStatement soqlStmt = visitor.getSoqlStatements().get(0);
		if (soqlStmt.getFromClause() == null || soqlStmt.getSelectClause() == null) {
			return query;
		}

		Sobject sobj = conn.getSobject(soqlStmt.getFromClause().getObject());

		List<String> availableFields = sobj.getFields().stream().map(field -> field.getName())
				.collect(Collectors.toList());

		query = SfSqlUtils.expandSoql(query, val -> availableFields);
		return query;
	}

}
