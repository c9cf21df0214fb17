package com.raldefen.dataloader.dao.sfdc.model;

import com.raldefen.common.core.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a SOQL query: its records, the total match count and the locator of the next page
 * (while not done).
 */
public class SfdcSoqlResult {
	private List<Record> records = new ArrayList<>();
	private int totalCount;
	private boolean done = true;
	private String queryLocator;

	public List<Record> getRecords() {
		return records;
	}

	public SfdcSoqlResult setRecords(List<Record> records) {
		this.records = records == null ? new ArrayList<>() : records;
		return this;
	}

	/**
	 * Appends to the records, which must then be a modifiable list.
	 */
	public SfdcSoqlResult addAll(List<Record> records) {
		this.records.addAll(records);
		return this;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public SfdcSoqlResult setTotalCount(int totalCount) {
		this.totalCount = totalCount;
		return this;
	}

	public boolean isDone() {
		return done;
	}

	public SfdcSoqlResult setDone(boolean done) {
		this.done = done;
		return this;
	}

	public String getQueryLocator() {
		return queryLocator;
	}

	public SfdcSoqlResult setQueryLocator(String queryLocator) {
		this.queryLocator = queryLocator;
		return this;
	}
}
