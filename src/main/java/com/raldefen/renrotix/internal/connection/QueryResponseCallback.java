/*
 * Callback contract for a Salesforce query: one call per record along with its group, a completion
 * call with the groups in a map keyed by string, and errors reported either as a code and message
 * or as an exception.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.connection.model.query.Record;
import com.raldefen.renrotix.internal.connection.model.query.RecordGroup;

import java.util.Map;

/**
 * used with querying Salesforce. 
 */
public interface QueryResponseCallback {

	public void processRecord(RecordGroup recordGroup, Record record);

	/* if records are downloaded successfully */
	public void processCompleted(Map<String, RecordGroup> recordsMap);

	public void processError(String errorCode, String message);

	public void processException(Exception e);

}
