package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.lookup.LookupDataset;

import java.io.Flushable;
import java.util.function.Consumer;

/**
 * Writes batches to a step output. initWriter must run before writing; writes may come from a
 * writer thread other than the one that reads.
 */
public interface DataWriter extends AutoCloseable, Flushable {

	void initWriter(WriterConfig config);

	int getPreferredBatchSize();

	/**
	 * Writes the records and sets each record's status and errors.
	 */
	void write(Batch batch);

	default void write(Record record) {
		write(new Batch().addRecord(record));
	}

	@Override
	void flush();

	/**
	 * Checks the target before writing. Nothing to check by default.
	 */
	default void check() {
	}

	/**
	 * Called once after the last batch has been written and flushed.
	 */
	default void finish() {
	}

	/**
	 * Lookup values loaded before the step starts; only writers that resolve lookups use them.
	 */
	default void setLookupDataset(LookupDataset lookupDataset) {
	}

	/**
	 * True when each write sets the final status of its records, so the caller counts them per
	 * batch. Writers that finish records later report them through the status update callback.
	 */
	default boolean isUpdateStatusAtBatchLevel() {
		return true;
	}

	/**
	 * Receives records whose status became final outside write; only used by writers that do not
	 * update status at batch level.
	 */
	default void setStatusUpdateCallback(Consumer<Batch> statusUpdater) {
	}
}
