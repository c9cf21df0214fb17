/*
 * Parses a single-record response into a one-record set, using the object type given by the caller
 * for the metadata lookup rather than the type in the record's attributes.
 */
package com.raldefen.renrotix.internal.connection.queryparser;

import com.raldefen.renrotix.internal.connection.SfdcRestConnection;
import com.raldefen.renrotix.internal.connection.model.SingleRecordResponse;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

public class SingleRecordResponseParser extends BaseResponseParser {
	private SingleRecordResponse queryResponse;
	private String type;

	public SingleRecordResponseParser(SfdcRestConnection restConn, String type, SingleRecordResponse queryResponse) {
		super(restConn);
		this.type = type;
		this.queryResponse = queryResponse;
	}

	public SfdcRecordSet parse() {
		SfdcRecordSet records = new SfdcRecordSet();
		SobjectDetails sobject = restConn.getSobject(type);
		records.setSobject(sobject);
		// Passing the set as the container collects the record's field names and applies the
		// custom metadata name rule.
		records.addRecord(parseRecord(sobject, records, queryResponse));
		return records;
	}
}
