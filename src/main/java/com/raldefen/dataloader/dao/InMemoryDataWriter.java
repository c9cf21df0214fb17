/*
 * Collects the records of every written batch into one list, in write order, so they can be read
 * back with getRecords. Its init, flush and close do nothing.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.dao.model.Batch;

import java.util.ArrayList;
import java.util.List;

public class InMemoryDataWriter implements DataWriter {
	private List<Record> records = new ArrayList<>();

	@Override
	public int getPreferredBatchSize() {
		return 50000;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public void initWriter(WriterConfig config) {
	}

	@Override
	public void write(Batch batch) {
		this.records.addAll(batch.getRecords());
	}
	
	/**
	 * Returns the list itself rather than a copy.
	 */
	public List<Record> getRecords() {
		return records;
	}

}
