/*
 * Result of one query execution: the success flag and error message from JobResponse, plus the
 * fetched RecordGroup set by QueryExecutor.
 */
package com.raldefen.renrotix.internal.connection.model.query;

import com.raldefen.renrotix.internal.common.JobResponse;

public class QueryExecutorResponse extends JobResponse {

	private RecordGroup recordGroup = null;
	
	public QueryExecutorResponse() {
	}

	public RecordGroup getRecordGroup() {
		return recordGroup;
	}

	public void setRecordGroup(RecordGroup recordGroup) {
		this.recordGroup = recordGroup;
	}
}
