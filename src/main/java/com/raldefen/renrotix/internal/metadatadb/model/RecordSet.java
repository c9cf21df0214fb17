/*
 * Groups the query text, the column definitions and the rows of one query result; the setters
 * return the set for chaining, and the two add overloads append a column or a row to the current
 * lists.
 */
package com.raldefen.renrotix.internal.metadatadb.model;

import com.raldefen.common.core.model.Field;

import java.util.ArrayList;
import java.util.List;

public class RecordSet {
	private String query;
	private List<Field> fields = new ArrayList<Field>();
	private List<Record> records = new ArrayList<Record>();

	/**
	 * Keeps the given list rather than a copy, so later add calls also change the caller's list.
	 */
	public RecordSet setRecords(List<Record> records) {
		this.records = records;
		return this;
	}

	public List<Record> getRecords() {
		return records;
	}

	public List<Field> getFields() {
		return fields;
	}

	public RecordSet setFields(List<Field> fields) {
		this.fields = fields;
		return this;
	}

	public void add(Field field) {
		this.fields.add(field);
	}

	public Field getField(int i) {
		return this.fields.get(i);
	}

	public String getQuery() {
		return query;
	}

	public RecordSet setQuery(String query) {
		this.query = query;
		return this;
	}

	public void add(Record rec) {
		this.records.add(rec);
	}
}
