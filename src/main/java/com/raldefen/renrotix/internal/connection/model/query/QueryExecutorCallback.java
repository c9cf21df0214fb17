/*
 * Receives notifications from a query run: a failure message, group creation, each fetched record,
 * and completion with elapsed milliseconds.
 */
package com.raldefen.renrotix.internal.connection.model.query;

public interface QueryExecutorCallback {
	public void queryExecutionFailed(String faultString);
	
	public void recordGroupCreated(RecordGroup group);

	public void recordFetched(RecordGroup recordGroup, Record record);
	
	public void queryExecutionCompleted(RecordGroup group, long timetaken);
	
}
