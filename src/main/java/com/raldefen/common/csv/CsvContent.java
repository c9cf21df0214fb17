package com.raldefen.common.csv;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Header fields and rows of a CSV file; every value is text.
 */
public class CsvContent {
	private final List<Field> fields = new ArrayList<>();
	private final List<Record> records = new ArrayList<>();

	public List<Field> getFields() {
		return fields;
	}

	public List<Record> getRecords() {
		return records;
	}
}
