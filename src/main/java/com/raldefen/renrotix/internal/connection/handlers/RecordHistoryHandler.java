/*
 * Derives the history object and the parent-reference field from an object name, then builds a
 * SOQL query over the given record ids. Both public methods first require a summary for the
 * history object. getRecordHistory runs the query over all rows and merges rows that share a
 * parent and CreatedDate into one HistoryRecord. It returns the rows sorted by creation time and
 * the distinct changed fields sorted by name.
 */
package com.raldefen.renrotix.internal.connection.handlers;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class RecordHistoryHandler {
	private Connection conn;

	public RecordHistoryHandler(Connection conn) {
		this.conn = conn;
	}
	
	public String getHistorySoql(String sobject, List<String> recordIds) {
		String historyObject =  getHistoryObject(sobject);

		// A null summary is reported as history not available, instead of querying an object the
		// connection does not know.
		if (conn.getSobjectSummary(historyObject) == null) {
			throw new BusinessException("History not available for " + sobject);
		}

		String parentField = getParentField(sobject);

		String soql = buildSoql(sobject, historyObject, parentField, recordIds);
		
		return soql;
	}

	public HistoryContent getRecordHistory(String sobject, List<String> recordIds, IProgressMonitor monitor) {
		String historyObject =  getHistoryObject(sobject);

		if (conn.getSobjectSummary(historyObject) == null) {
			throw new BusinessException("History not available for " + sobject);
		}

		String parentField = getParentField(sobject);

		String soql = buildSoql(sobject, historyObject, parentField, recordIds);

		SoqlQueryState state = conn.executeSoqlAllRows(soql, monitor);

		Map<String, HistoryRecord> groupedRecords = Dtils.newMapIgnoreCase();
		Map<String, String> overallFields = Dtils.newMapIgnoreCase();

		for(SfdcRecord rec: state.getRecords()) {
			String parent = rec.getString(parentField);
			// Rows with the same parent id and CreatedDate share a key and so one HistoryRecord.
			// For example, two field changes on parent X at the same instant become one row with
			// two entries.
			String key = parent + "-" + TypeUtils.toString(rec.getCreatedDate());

			HistoryRecord hrec = groupedRecords.get(key);
			if (hrec == null) {
				hrec = new HistoryRecord();
				hrec.setCreatedAt(rec.getCreatedDate());
				groupedRecords.put(key, hrec);
			}

			String field = rec.getString("field");
			// The map serves only as a set of distinct field names across all groups; the
			// empty-string value is never read.
			overallFields.put(field, "");
			hrec.add(field, rec.getString("oldvalue"),rec.getString("newvalue"));

		}

		HistoryContent content = new HistoryContent();
		content.setFields(
				overallFields.keySet().stream().sorted(TypeUtils.compare(v -> v)).collect(Collectors.toList())
				);
		
		content.setSobject(conn.getSobject(sobject, monitor));

		// The final row order comes from this sort by creation time, not from the query's order by
		// clause.
		content.setRecords(
				groupedRecords.values().stream().sorted(TypeUtils.compare(v -> v.getCreatedAt())).collect(Collectors.toList())			
				);
		
		return content;
	}


	/**
	 * For custom objects, every "__c" is removed and "__History" is appended; Opportunity maps to
	 * OpportunityFieldHistory, and other objects append "History". For example, Invoice__c becomes
	 * Invoice__History and Account becomes AccountHistory.
	 */
	private String getHistoryObject(String sobject) {
		SobjectSummary sum = conn.getSobjectSummary(sobject);

		if (sum.isCustomDefinedObject()) {
			return StringUtils.replace(sobject, "__c", "") + "__History";
		} else if ("Opportunity".equalsIgnoreCase(sobject)) {
			return sobject + "FieldHistory";
		} else {
			return sobject + "History";
		}
	}

	private String buildSoql(String sobject, String historyObject, String parentField, List<String> recordIds) {
			return "select CreatedDate, CreatedBy.Name, Field, OldValue, NewValue, " + parentField + " from " + historyObject + " where " + parentField + " in " + Utils.getInClauseString(recordIds) + " order by " + parentField + ",  createddate desc";
	}

	/**
	 * Custom-object history rows point to their parent through ParentId, while other objects use
	 * the object name plus "Id", such as AccountId.
	 */
	private String getParentField(String sobject) {
		SobjectSummary sum = conn.getSobjectSummary(sobject);

		String parentField = null;
		if (sum.isCustomDefinedObject()) {
			parentField = "ParentId";
		} else {
			parentField = sobject + "Id";
		}
		return parentField;
	}

	public void clearCache() {
	}
}
