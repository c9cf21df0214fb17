package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.executor.RunMonitor;

import java.io.File;
import java.util.List;

/**
 * Reads the records of a step input in batches. initReader must run before reading.
 */
public interface DataReader extends AutoCloseable {

	void initReader(ReaderConfig config);

	/**
	 * Total number of records the reader will return (-1 when not known yet).
	 */
	int getTotalRecords();

	int getPreferredBatchSize();

	List<Field> getFields();

	/**
	 * The next records, at most batchSize; an empty batch at the end. The monitor may be null.
	 */
	Batch read(int batchSize, RunMonitor monitor);

	/**
	 * The next record, or null at the end.
	 */
	default Record read(RunMonitor monitor) {
		Batch batch = read(1, monitor);
		return batch == null || batch.isEmpty() ? null : batch.getRecord(0);
	}

	/**
	 * Checks the source before reading. Nothing to check by default.
	 */
	default void check() {
	}

	/**
	 * Called once after the last batch has been processed.
	 */
	default void finish() {
	}

	/**
	 * Copies the record status columns of the given status file back into the input source.
	 * Sources that cannot be written, such as Salesforce, ignore it.
	 */
	default void writeStatus(RunMonitor monitor, File statusFile) {
	}

	@Override
	void close();
}
