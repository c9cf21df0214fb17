/*
 * Parses a SOSL search response and groups the records by object type, one record set per type.
 * Sets appear in the order in which each type is first seen. The grouped sets replace the results
 * on the shared query state.
 */
package com.raldefen.renrotix.internal.connection.queryparser;

import com.raldefen.renrotix.internal.connection.SfdcRestConnection;
import com.raldefen.renrotix.internal.connection.model.SoslResponse;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoslResponseParser extends BaseResponseParser {

	private SoslQueryState queryState;
	private SoslResponse queryResponse;

	public SoslResponseParser(SfdcRestConnection restConn, SoslQueryState queryState, SoslResponse queryResponse) {
		super(restConn);
		this.queryState = queryState;
		this.queryResponse = queryResponse;
	}

	public SoslQueryState parse(boolean fetchObjectForEachRecord) {
		// Search results can mix types, so callers pass true to look up each record's own object;
		// with false every record takes the first record's type and lands in one group.
		SfdcRecordSet parsedRecords = parseRecords(queryResponse.getSearchRecords(), fetchObjectForEachRecord);

		List<SfdcRecordSet> results = new ArrayList<>();
		// Lower-cased names key the lookup, while the list keeps the order of first appearance;
		// e.g. Account, Contact, Account gives two sets, Account with two records and then Contact
		// with one.
		Map<String, SfdcRecordSet> resultsMap = new HashMap<>();

		for (SfdcRecord record : parsedRecords.getRecords()) {
			SfdcRecordSet records = resultsMap.get(record.getSobject().getName().toLowerCase());
			if (records == null) {
				records = new SfdcRecordSet().setSobject(record.getSobject());

				results.add(records);
				resultsMap.put(record.getSobject().getName().toLowerCase(), records);
			}
			records.addRecord(record);
		}

		queryState.setResults(results);

		return queryState;
	}
}
