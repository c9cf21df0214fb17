/*
 * Holds one chunk of records for a load, the field list that describes their columns, and a batch
 * number and iteration counter set by the caller. The success, error and not-processed counts
 * filter the record list on every call rather than keeping totals, so they follow the records'
 * current flags. Lookup of a field by name goes through a lazily built case-insensitive map that
 * setFields discards.
 */
package com.raldefen.dataloader.dao.model;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Batch {

	private List<Field> fields = new ArrayList<>();
	private List<Record> records = new ArrayList<>();
	/**
	 * Cache for getField(String); null means not yet built, and setFields resets it so it never
	 * outlives the list it was built from.
	 */
	private Map<String, Field> fieldsMap = null;
	private int batchNum;
	private int iteration;

	public Batch(List<Record> records) {
		this.records = records;
	}
	
	public Batch() {
		
	}

	/**
	 * Builds the cache on first call; two fields with exactly the same name make Collectors.toMap
	 * throw IllegalStateException, and names differing only in case collapse into one entry.
	 */
	public Field getField(String fieldName) {
		if (fieldsMap == null) {
			fieldsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			fieldsMap.putAll(getFields().stream().collect(Collectors.toMap(f -> f.getName(), f -> f)));
		}
		return fieldsMap.get(fieldName);
	}

	public List<Record> getRecords() {
		return records;
	}
	
	/**
	 * Returns a read-only view, but setFields keeps the caller's own list, so changes made through
	 * that list still show here.
	 */
	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public Batch setFields(List<Field> fields) {
		this.fields = fields;
		this.fieldsMap = null;
		return this;
	}

	public Batch setRecords(List<Record> records) {
		this.records = records;
		return this;
	}

	public void add(Record record) {
		records.add(record);
	}

	public int size() {
		return records.size();
	}

	public boolean isEmpty() {
		return (records == null || records.isEmpty());
	}

	public int getSuccessCount() {
		return getSuccessRecords().size();
	}

	public int getErrorCount() {
		return getErrorRecords().size();
	}

	public Batch addRecord(Record record) {
		this.records.add(record);
		return this;
	}

	public Record getRecord(int rowIndex) {
		return records.get(rowIndex);
	}

	public Field getField(int colIndex) {
		return fields.get(colIndex);
	}

	public String getFieldName(int colIndex) {
		Field field = fields.get(colIndex);
		return field == null ? null : field.getName();
	}

	public int getIndex(String field) {
		return fields.indexOf(new Field(field));
	}

	public void clearRecords() {
		records.clear();
	}

	/**
	 * A record counts as a success only when it is neither errored nor not processed, so success,
	 * error and not-processed counts add up to the total unless a record carries both flags.
	 */
	public List<Record> getSuccessRecords() {
		return getRecords().stream().filter(rec -> !(rec.isErrored() || rec.isNotProcessed()))
				.collect(Collectors.toList());
	}

	public List<Record> getErrorRecords() {
		return getRecords().stream().filter(rec -> rec.isErrored()).collect(Collectors.toList());
	}
	
	public List<Record> getNotProcessedRecords() {
		return getRecords().stream().filter(rec -> rec.isNotProcessed()).collect(Collectors.toList());
	}

	public int getTotalCount() {
		return getRecords().size();
	}

	public int getBatchNum() {
		return batchNum;
	}

	public Batch setBatchNum(int batchNum) {
		this.batchNum = batchNum;
		return this;
	}

	public int getIteration() {
		return iteration;
	}

	public Batch setIteration(int iteration) {
		this.iteration = iteration;
		return this;
	}

	public Batch addAll(List<Record> records) {
		this.records.addAll(records);
		return this;
	}

	public int getNotProcessedCount() {
		return getNotProcessedRecords().size();
	}




}
