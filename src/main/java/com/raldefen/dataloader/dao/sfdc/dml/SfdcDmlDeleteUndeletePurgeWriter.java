/*
 * Writes the Id-only records of a DML delete, undelete or purge step by passing every call to a
 * bulk or batch writer chosen in initWriter. initWriter must run first, because the delegate stays
 * null until then and the other methods would fail. The load type is the step's own type, except
 * that a delete parsed as hard switches it to sql_delete_hard. Status records come from the
 * delegate when it can supply them.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.dataloader.dao.BulkStatusProvider;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.batch.SfdcBatchWriter;
import com.raldefen.dataloader.dao.sfdc.bulk.SfdcBulkWriter;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.utils.ParsedState;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcDmlDeleteUndeletePurgeWriter implements DataWriter, BulkStatusProvider {
	
    private static final Logger logger = LoggerFactory.getLogger("com.raldefen.dataloader.dao.sfdc.SfdcDmlWriter");
    
	private SfdcStepSource input;
	private RunMonitor monitor;
	private DataWriter writer;
	private DataloadStep step;
	
	public SfdcDmlDeleteUndeletePurgeWriter(RunMonitor monitor, DataloadStep step, SfdcStepSource input) {
		this.monitor = monitor;
		this.step = step;
		this.input = input;
	}
	
	@Override
	public int getPreferredBatchSize() {
		return writer.getPreferredBatchSize();
	}

	@Override
	public void initWriter(WriterConfig writerConfig) {
		DataloadType dataloadType = getDataloadType();
		// The write API type picks the delegate, and any value other than bulk falls back to the
		// batch writer.
		if (input.getWriteApi_type() == SfdcApiType.bulk) {
			writer = new SfdcBulkWriter(monitor, input, dataloadType);
		} else {
			writer = new SfdcBatchWriter(input, dataloadType, null);
		}
		
		// The delegate writes only the Id field, while the dry-run flag is carried over from the
		// caller's config.
		writer.initWriter(new WriterConfig()
				.setFields(getFields())
				.setDryRun(writerConfig.getDryRun()));
		logger.info("Sfdc DML write batch size is " + writer.getPreferredBatchSize());
	}

	protected DataloadType getDataloadType() {
		return isHardDelete(input) ? DataloadType.sql_delete_hard : step.getType();
	}

	@Override
	public void write(Batch batch) {
		writer.write(batch);
	}
	
	@Override
	public void close() {
		Dtils.closeQuietly(writer);
	}

	@Override
	public void flush() {
		writer.flush();
	}
	
	@Override
	public void finish() {
		writer.finish();		
	}

	private List<Field> getFields() {
		return Dtils.listOf(new Field("Id"));
	}	
	
	/**
	 * Reparses the dmlParsableSql attribute, which must already be set on the input, and reports
	 * whether its single statement is a hard delete. An undelete, a purge or any other statement
	 * type returns false. A blank attribute or a statement count other than one throws
	 * BusinessException.
	 */
	protected boolean isHardDelete(SfdcStepSource input) {
		String dmlParsableSql = (String) input.getAttribute("dmlParsableSql");
		if (Dtils.isBlank(dmlParsableSql)) {
			throw new BusinessException("Expeted that dmlParsableSql attribute must have been set by now");
		}
		ParsedState parsedState = SfSqlUtils.parseToModel(dmlParsableSql);
		int numStmts = parsedState.getModel().getStatements().size();
		if (numStmts != 1) {
			throw new BusinessException("Expected that there must be exactly one dml statement but found " + numStmts + " statements. [" + dmlParsableSql + "]");
		}
		
		if (parsedState.getModel().getStatements().get(0) instanceof DeleteStatement) {
			DeleteStatement deleteStmt = (DeleteStatement)parsedState.getModel().getStatements().get(0);
			return deleteStmt.isHard();
		} else {
			return false;
		}
	}

	// BulkStatusProvider methods
	@Override
	public List<Record> getStatusRecords() {
		// Returns null when the delegate cannot report bulk status.
		if (writer instanceof BulkStatusProvider) {
			return ((BulkStatusProvider)writer).getStatusRecords();
		}
		
		return null;
	}
	
}
