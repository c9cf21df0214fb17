/*
 * Holds one record-history result: the sorted, distinct changed field names that become grid
 * columns, the grouped history rows, and the object details used to resolve each column's label
 * and type.
 */
package com.raldefen.renrotix.internal.connection.handlers;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

public class HistoryContent {
	private List<String> fields = new ArrayList<>();
	private List<HistoryRecord> records = new ArrayList<>();
	private SobjectDetails sobject;

	public List<String> getFields() {
		return fields;
	}

	public HistoryContent setFields(List<String> fields) {
		this.fields = fields;
		return this;
	}

	public List<HistoryRecord> getRecords() {
		return records;
	}

	public HistoryContent setRecords(List<HistoryRecord> records) {
		this.records = records;
		return this;
	}

	public SobjectDetails getSobject() {
		return sobject;
	}

	public HistoryContent setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		return this;
	}
}
