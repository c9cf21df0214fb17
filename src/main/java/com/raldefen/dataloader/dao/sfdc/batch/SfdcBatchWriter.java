/*
 * Writes a batch of records to the step's object through the inherited connection, one call per
 * chunk, with the call chosen by the load type: insert, update, upsert, soft or hard delete, purge
 * or undelete. write first resolves lookups and passes the batch's error records to the status
 * callback if one is set. It then splits the valid records by write_batch_size and writes the
 * chunks either on the caller thread or across a fixed thread pool created on first use. Each
 * chunk is reported to the callback after its call returns. close shuts the pool down.
 */
package com.raldefen.dataloader.dao.sfdc.batch;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcBaseWriter;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.AttachmentsHandler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcBatchWriter extends SfdcBaseWriter {

	/**
	 * Serves as both the default and the upper bound for write_batch_size.
	 */
	protected static final int MAX_WRITE_BATCH_SIZE = 200;

	private static final Logger logger = LoggerFactory.getLogger(SfdcBatchWriter.class);
	
	/**
	 * Created on the first parallel write and reused by later writes; close clears it.
	 */
	private ExecutorService executor;
	/**
	 * When null, write reports nothing and status is left to batch level.
	 */
	private Consumer<Batch> statusUpdater;

	public SfdcBatchWriter(SfdcStepSource stepSource,
			DataloadType dataloadType, AttachmentsHandler attachmentsHandler) {
		super(stepSource, dataloadType);
		conn.setAttachmentsHandler(attachmentsHandler);
		
		logger.info("Initialized SfdcBatchWriter with batchSize=" + getBatchSize() + ", threads=" + getThreads());
	}
	
	@Override
	public void setStatusUpdateCallback(Consumer<Batch> statusUpdater) {
		this.statusUpdater = statusUpdater;
	}
	@Override
	public boolean isUpdateStatusAtBatchLevel() {
		// Batch-level status applies only when no callback is set; with a callback, write reports
		// error records and each written chunk itself.
		if(statusUpdater == null) {
			return true;
		}
		return false;
	}
	@Override
	public void initWriter(WriterConfig config) {
		super.initWriter(config);
		// Runs after the base init so the configured fields are checked against the object before
		// any write.
		validateAndNormalizeFields(stepSource.getSobject(), config.getFields());
	}

	public void write(Batch batch) {
		processLookups(batch);
		// Success records are those still valid after lookup processing; error records are
		// reported before writing, so they reach the callback even when nothing is written.
		List<Record> records = batch.getSuccessRecords();
		List<Record> errorRecords = batch.getErrorRecords();
		
		if(statusUpdater != null) {
			statusUpdater.accept(new Batch().setRecords(errorRecords));
		}
		
		// Exit if there are no valid records
		if(records.isEmpty()) {
			logger.info("There are 0 valid records to write to sfdc so skipping writing");
			return;
		}
		
		SaveOptions options = new SaveOptions();
		options.setBatchSize(getBatchSize());
		options.setThreads(getThreads());
		options.setProcessNullValues(stepSource.isProcess_null_values());
		options.setDryRun(dryRun);
		options.setAssignmentRule(stepSource.getAssignment_rule());
		options.setIgnoreProcessedRecords(stepSource.isIgnoreProcessedRecords());
		
		List<List<Record>> batches = Dtils.splitLists(records, options.getBatchSize());

		// One thread or one chunk runs inline on the caller thread, so no pool is created.
		if(options.getThreads() == 1 || batches.size() == 1) {
			batches.forEach(batchRecords -> writeToSfdc(batchRecords, options));
		}

		else {
			// All chunks share one options object, and writeToSfdc may run on several pool threads
			// at once, so the callback can be called concurrently.
			Dtils.runInParallel(getExecutor(), batches, batchRecords -> writeToSfdc(batchRecords, options));
		}
	}

	/**
	 * Synchronized so concurrent callers share one pool; its size is fixed from write_threads when
	 * it is first created.
	 */
	private synchronized ExecutorService getExecutor() {
		if(executor == null) {
			executor = Executors.newFixedThreadPool(getThreads());			
		}
		return executor;
	}

	/**
	 * The Dml variants map to the same calls as their plain types, and the two deletes differ only
	 * by the hard-delete flag; an unsupported type throws before the callback, so that chunk is
	 * never reported.
	 */
	private void writeToSfdc(List<Record> records, SaveOptions options) {
		if(dataloadType.isInsert()) {
			conn.insert(stepSource.getSobject(), fieldNames, records, options);
		}

		else if(dataloadType.isUpdate() || dataloadType.isDmlUpdate()) {
			conn.update(stepSource.getSobject(), fieldNames, records, options);
		}

		else if(dataloadType.isUpsert()) {
			conn.upsert(stepSource.getSobject(), fieldNames, stepSource.getUpsert_field(), records, options);
		}

		else if(dataloadType.isDelete() || dataloadType.isDmlDelete()) {
			conn.delete(stepSource.getSobject(), records, false, options);
		}

		else if(dataloadType.isDeleteHard() || dataloadType.isDmlDeleteHard()) {
			conn.delete(stepSource.getSobject(), records, true, options);
		}
		
		else if(dataloadType.isPurge() || dataloadType.isDmlPurge()) {
			conn.purge(stepSource.getSobject(), records, options);
		}

		else if(dataloadType.isUndelete() || dataloadType.isDmlUndelete()) {
			conn.undelete(stepSource.getSobject(), records, options);
		}

		else {
			throw new BusinessException("Unsupported sfdc operation " + dataloadType);
		}

		// Reached only if the connection call returned, so a chunk whose call throws is not
		// reported here.
		if(statusUpdater != null) {
			statusUpdater.accept(new Batch().setRecords(records));
		}
	}

	public void flush() {
		
	}

	@Override
	public int getPreferredBatchSize() {
		// Larger than the write chunk limit, so a full batch of 1000 with write_batch_size 200 is
		// written as 5 chunks.
		return 1000;
	}

	private int getBatchSize() {
		// Read from write_batch_size, defaulting to 200, with 1 and 200 given as the bounds.
		return stepSource.getInt("write_batch_size", MAX_WRITE_BATCH_SIZE, 1, MAX_WRITE_BATCH_SIZE);
	}
	
	private int getThreads() {
		// Read from write_threads, defaulting to 2, with 1 and 100 given as the bounds.
		return stepSource.getInt("write_threads", 2, 1, 100);
	}
	
	@Override
	public void close() {
		if(executor != null) {
			// shutdownNow interrupts chunk writes still running; resetting the field lets a later
			// write build a new pool.
			executor.shutdownNow();
			executor = null;
		}
	}

}
