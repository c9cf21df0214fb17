/*
 * Applies the SET expressions of a DML update to each batch of records in memory, then hands the
 * batch to a bulk or batch writer. initWriter must run first: it picks the delegate, reparses the
 * dmlParsableSql attribute into a single update statement, and derives the written fields, which
 * are Id plus each updated field. write evaluates every expression for every record, in order,
 * before passing the batch on. A failing formula or an unsupported value type becomes a record
 * error rather than an exception.
 */
package com.raldefen.dataloader.dao.sfdc.dml;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.SfdcApiType;
import com.raldefen.dataloader.dao.BulkStatusProvider;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.dao.sfdc.batch.SfdcBatchWriter;
import com.raldefen.dataloader.dao.sfdc.bulk.SfdcBulkWriter;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.sfsql.sfsql.BooleanValue;
import com.raldefen.sfsql.sfsql.DecimalValue;
import com.raldefen.sfsql.sfsql.FieldValue;
import com.raldefen.sfsql.sfsql.FormulaValue;
import com.raldefen.sfsql.sfsql.IntValue;
import com.raldefen.sfsql.sfsql.NullValue;
import com.raldefen.sfsql.sfsql.StringValue;
import com.raldefen.sfsql.sfsql.UpdateExpression;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.sfsql.UpdateValue;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcDmlUpdateWriter implements DataWriter, BulkStatusProvider {
	private static final Logger logger = LoggerFactory.getLogger(SfdcDmlUpdateWriter.class);
	private SfdcStepSource input;
	private RunMonitor monitor;
	private DataWriter writer;
	private DataloadStep step;
	private UpdateStatement updateStmt;
	private List<Field> updatedFields;
	private FormulaService formulaService;
	
	public SfdcDmlUpdateWriter(RunMonitor monitor, DataloadStep step, SfdcStepSource input,
			FormulaService formulaService) {
		this.monitor = monitor;
		this.step = step;
		this.input = input;
		this.formulaService = formulaService;
	}
	
	@Override
	public int getPreferredBatchSize() {
		return writer.getPreferredBatchSize();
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

	@Override
	public void initWriter(WriterConfig writerConfig) {
		// Any write API type other than bulk falls back to the batch writer. Both writers take the
		// step's own load type.
		if (input.getWriteApi_type() == SfdcApiType.bulk) {
			writer = new SfdcBulkWriter(monitor, input, step.getType());
		} else {
			writer = new SfdcBatchWriter(input, step.getType(), null);
		}

		// The attribute must already be on the input, and a blank value throws BusinessException
		// before any field is derived.
		String dmlParsableSql = (String) input.getAttribute("dmlParsableSql");
		if (Dtils.isBlank(dmlParsableSql)) {
			throw new BusinessException("Expeted that dmlParsableSql attribute must have been set by now");
		}

		updateStmt = (UpdateStatement)SfSqlUtils.parseToSingleStatement(dmlParsableSql, "update");
		// Written fields are Id plus every field set by the update
		buildUpdatedFields(updateStmt);

		writer.initWriter(new WriterConfig().setFields(updatedFields).setDryRun(writerConfig.getDryRun()));
		logger.info("DML update write batch size is " + writer.getPreferredBatchSize());
	}

	private void buildUpdatedFields(UpdateStatement updateStmt) {
		// Uses Dtils.newSetIgnoreCase so a repeated field name is kept once. Id is added first so
		// it is always written, even when the update does not set it.
		Set<String> updatedFieldsSet = Dtils.newSetIgnoreCase();
		updatedFieldsSet.add("Id");
		for(UpdateExpression expr : updateStmt.getUpdateExpressions()) {
			updatedFieldsSet.add(expr.getField());
		}
		updatedFields = updatedFieldsSet.stream().map(fld -> new Field(fld)).collect(Collectors.toList());
	}

	@Override
	public void write(Batch batch) {
		// Update the records with the updated values
		updateRecords(batch);
		writer.write(batch);
	}

	private void updateRecords(Batch batch) {
		// Expressions run in statement order on each record, so a later expression sees values set
		// by earlier ones on that record.
		for (Record record : batch.getRecords()) {
			for (UpdateExpression expr : updateStmt.getUpdateExpressions()) {
				updateRecordValue(record, expr);
			}
		}
	}

	private void updateRecordValue(Record record, UpdateExpression expr) {
		String field = expr.getField();
		UpdateValue value = expr.getValue();
		// Each parsed value is turned into a Java value by its type. Strings go through
		// SfSqlUtils, booleans and decimals through TypeUtils, ints are used as given and nulls
		// become null.
		if (value instanceof NullValue) {
			record.set(field, null);
		} else if (value instanceof StringValue) {
			record.set(field, SfSqlUtils.getStringValue((StringValue)value));
		} else if (value instanceof BooleanValue) {
			record.set(field, TypeUtils.toBoolean(((BooleanValue)value).getValue()));
		} else if (value instanceof IntValue) {
			record.set(field, ((IntValue)value).getValue());
		} else if (value instanceof DecimalValue) {
			record.set(field, TypeUtils.toDouble(((DecimalValue)value).getValue()));
		} else if (value instanceof FieldValue) {
			// Copies the current value of another field on the same record. If an earlier
			// expression set that field, the new value is the one copied.
			String fromField = ((FieldValue)value).getValue();
			record.set(field, record.get(fromField));		
		} else if (value instanceof FormulaValue) {
			String formula = SfSqlUtils.getFormulaValue((FormulaValue)value);
			// A blank formula leaves the field unchanged.
			if (Dtils.isNotBlank(formula)) {
				try {
					Object resp = formulaService.evaluate(formula, 
							getFormulaValueMap(record), new Field(field), record.get(field));
					record.set(field, resp);
				} catch (Throwable e) {
					logger.error("Exception while executing the formula " + formula, e);
					record.addError("Formula execution error - " + sanitizeFormulaError(e.getMessage()));
				}
			}
		} else {
			// Value types not handled above are recorded as an error on the record instead of
			// being thrown.
			record.addError("Update expression of type " + value.getClass().getSimpleName() + " not supported");
		}
	}

	private Map<String, Object> getFormulaValueMap(Record record) {
		// The formula gets a new map filled from the record's values, not the record itself. Its
		// result reaches the record only through record.set.
		Map<String, Object> valueMap = Dtils.newMapIgnoreCase();
		valueMap.putAll(record.getValuesMap());

		if (step.getInputRecords() != null && !step.getInputRecords().isEmpty()) {
			MultiMap map = new MultiMap();
			for (Record rec : step.getInputRecords()) {
				for (String fld : rec.getValuesMap().keySet()) {
					rec.get(fld);
				}
			}
		}

		return valueMap;
	}
	
	/**
	 * Strips the formula package prefix from exception messages before they are added to the
	 * record; a null message stays null.
	 */
	private String sanitizeFormulaError(String msg) {
		if (msg == null) {
			return null;
		}
		return msg.replace("com.raldefen.dataloader.common.formula.", "");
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
