/*
 * Writes records for a metadata object with one connection call per batch, with no chunking or
 * threads. The call is chosen by the load type, and insert, update and upsert pass null as the
 * field list. Only insert, update, upsert and soft delete are handled. Hard delete throws its own
 * BusinessException, and any other type throws a generic one.
 */
package com.raldefen.dataloader.dao.sfdc.batch;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.sfdc.model.SaveOptions;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcBaseWriter;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcMetadataBatchWriter extends SfdcBaseWriter {
	
	private static final Logger logger = LoggerFactory
			.getLogger(SfdcMetadataBatchWriter.class);
	/**
	 * Returned as the preferred batch size, which keeps each single call to this many records when
	 * the caller honours it.
	 */
	private static final int MAX_RECORDS_PER_CALL = 200;
	
	public SfdcMetadataBatchWriter(SfdcStepSource stepSource, DataloadType dataloadType) {
		super(stepSource, dataloadType);
	}

	@Override
	public void initWriter(WriterConfig config) {
		super.initWriter(config);
		// Runs after the base init so the configured fields are checked against the object before
		// any write.
		validateAndNormalizeFields(stepSource.getSobject(), config.getFields());
	}

	@Override
	public void write(Batch batch) {
		processLookups(batch);
		// Only records still valid after lookup processing are written; error records are neither
		// reported nor changed here.
		List<Record> records = batch.getSuccessRecords();
		// Exit if there are no valid records
		if (records.isEmpty()) {
			logger.info("There are 0 valid records to write to sfdc to skipping writing");
			return;
		}
		logger.info("Writing " + records.size() + " valid records to sfdc");

		// No batch size or thread count is set because the whole list goes in one call.
		SaveOptions options = new SaveOptions();
		options.setProcessNullValues(stepSource.isProcess_null_values());
		options.setDryRun(dryRun);
		options.setAssignmentRule(stepSource.getAssignment_rule());
		options.setIgnoreProcessedRecords(stepSource.isIgnoreProcessedRecords());
		if (dataloadType.isInsert()) {
			conn.insert(stepSource.getSobject(), null,
					records, options);
		}

		else if (dataloadType.isUpdate()) {
			conn.update(stepSource.getSobject(), null, records, options);
		}

		else if (dataloadType.isUpsert()) {
			conn.upsert(stepSource.getSobject(), null,
					stepSource.getUpsert_field(), records, options);
		}

		else if (dataloadType.isDelete() || dataloadType.isDmlDelete()) {
			conn.delete(stepSource.getSobject(), records, false, options);
		} else if (dataloadType.isDeleteHard() || dataloadType.isDmlDeleteHard()) {
			throw new BusinessException(
					"Operation [delete_hard] is not supported for metadata objects");
		} else {
			throw new BusinessException("Unsupported sfdc operation "
					+ dataloadType);
		}
	}

	@Override
	public void flush() {
		
	}

	@Override
	public int getPreferredBatchSize() {
		return MAX_RECORDS_PER_CALL;
	}
	
	@Override
	public void close() {
		
	}

}
