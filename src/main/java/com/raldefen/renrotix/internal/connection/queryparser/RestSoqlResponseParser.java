/*
 * Fills a SOQL query state from one REST query response. parse handles the first page: it either
 * marks a count query as finished or stores the parsed records, field list, paging data and
 * whether any record holds child records. parseNextBatch handles later pages and appends at most
 * rowsToParse records to the records the state already holds.
 */
package com.raldefen.renrotix.internal.connection.queryparser;

import com.raldefen.renrotix.internal.connection.SfdcRestConnection;
import com.raldefen.renrotix.internal.connection.model.SoqlResponse;
import com.raldefen.renrotix.internal.connection.model.query.FieldValue;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;

import java.util.Collection;
import java.util.List;

public class RestSoqlResponseParser extends BaseResponseParser {

	private final SoqlQueryState queryState;
	private final SoqlResponse queryResponse;
	/**
	 * A negative value means no limit; the limit applies within each parseNextBatch call.
	 */
	private int rowsToParse;

	public RestSoqlResponseParser(SfdcRestConnection restConn, SoqlQueryState queryState, SoqlResponse queryResponse,
			int rowsToParse) {
		super(restConn);
		this.queryState = queryState;
		this.queryResponse = queryResponse;
		this.rowsToParse = rowsToParse;
	}

	public SoqlQueryState parse() {
		// A count query returns no records, so only the total size is kept, and the state is
		// marked done with no next page.
		if (isCountQuery()) {
			queryState.setCountQuery(true).setTotalSize(queryResponse.getTotalSize()).setDone(true)
					.setNextPageUrl(null);
			return queryState;
		}

		SfdcRecordSet parseRecords = parseRecords(queryResponse.getRecords(), false);

		queryState.setParent(null).setSobject(parseRecords.getSobject()).setRecords(parseRecords.getRecords())
				.setTotalSize(queryResponse.getTotalSize()).setDone(queryResponse.isDone())
				.setNextPageUrl(queryResponse.getNextRecordsUrl()).setFields(parseRecords.getFields());

		// Computed after the records are set, because it scans the state's own record list.
		queryState.setHasChildRecords(hasChildRecords(queryState.getRecords()));

		return queryState;
	}

	private boolean hasChildRecords(List<SfdcRecord> records) {
		return records.stream().filter(this::hasChildRecords).findAny().isPresent();
	}

	private boolean hasChildRecords(SfdcRecord rec) {
		Collection<FieldValue> values = rec.getValues().values();
		// A record has child records when any field's old value is an SfdcRecordSet, which is how
		// parseRecord stores nested subqueries.
		return values.stream().filter(it -> it.getOldValue() instanceof SfdcRecordSet).findAny().isPresent();
	}

	public SoqlQueryState parseNextBatch() {
		SfdcRecordSet parseRecords = parseRecords(queryResponse.getRecords(), false);

		// Unlike parse, this keeps the existing field list and child-record flag and does not
		// replace the record list.
		queryState.setParent(null).setSobject(parseRecords.getSobject()).setTotalSize(queryResponse.getTotalSize())
				.setDone(queryResponse.isDone()).setNextPageUrl(queryResponse.getNextRecordsUrl());

		int recordsAdded = 0;
		for (SfdcRecord record : parseRecords.getRecords()) {
			// The count restarts at zero on each call; e.g. with rowsToParse 2 and a batch of 5,
			// the first two records are added and the rest are dropped.
			if (rowsToParse >= 0 && recordsAdded >= rowsToParse)
				return queryState;

			queryState.addRecord(record);
			recordsAdded++;
		}

		return queryState;
	}

	private boolean isCountQuery() {
		// Only spaces are removed before matching, e.g. "SELECT COUNT( ) FROM Account" becomes
		// "selectcount()fromaccount", which matches.
		if (queryState.getSoql().toLowerCase().replaceAll(" ", "").contains("count()") && queryResponse.getRecords().isEmpty()
				&& queryResponse.isDone())
			return true;

		return false;
	}
}
