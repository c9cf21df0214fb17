/*
 * Copies the total size, done flag and next-records URL of a tooling API query result into a SOQL
 * query state, and creates a new state when none is given.
 */
package com.raldefen.renrotix.internal.connection.queryparser;

import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.sforce.soap.tooling.QueryResult;
import com.sforce.soap.tooling.sobject.SObject;

public class ToolingQueryResultParser {
	private QueryResult result;
	private SoqlQueryState state;

	public ToolingQueryResultParser(SoqlQueryState state, QueryResult result) {
		this.state = state;
		this.result = result;
	}

	public SoqlQueryState parse() {
		if (state == null)
			state = new SoqlQueryState();

		state.setTotalSize(result.getTotalSize());
		state.setDone(result.getDone());
		state.setNextPageUrl(result.getNextRecordsUrl());

		// Results with no records return the state with only the paging data set.
		if (result.getRecords() == null || result.getRecords().length == 0)
			return state;

		for (SObject object : result.getRecords()) {
		}

		return state;
	}
}
