/*
 * Applies a step's field mapping to a batch in four passes: copy input values to output fields,
 * fill null fields from default formulas, apply transform formulas, then project a new batch
 * holding only the mapped output fields. The first three passes change records in the given batch
 * and visit only what batch.getSuccessRecords returns; the last pass walks every record. A failure
 * on one entry is logged and added as an error on the record instead of being thrown. Formulas are
 * evaluated by the injected FormulaService, using a context made of the record's values, the
 * field's definition and the current value.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.formula.FormulaContext;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.formula.FormulaValue;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.dao.DataTransformer;
import com.raldefen.dataloader.dao.model.Batch;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTransformerImpl implements DataTransformer {

	private static final Logger logger = LoggerFactory.getLogger(DataTransformerImpl.class);

	private FormulaService formulaService;

	public DataTransformerImpl(FormulaService formulaService) {
		this.formulaService = formulaService;
	}

	@Override
	public Batch transform(Batch batch, DataloadMapping mapping) {
		// A null or empty mapping returns the batch untouched, so no projection happens and the
		// batch keeps all its fields.
		if(mapping == null || mapping.getEntries().isEmpty()) {
			return batch;
		}

		// 1. Copy input values
		batch = mapValues(batch, mapping);

		// 2. Derive value when base value is null
		batch = deriveDefaultValues(batch, mapping);

		// 3. Transform values
		batch = transformValues(batch, mapping);

		// 4. Output Values
		batch = outputValues(batch, mapping);

		return batch;
	}

	/**
	 * BusinessException messages are used as they are; any other throwable uses toString, which
	 * adds its class name.
	 */
	private String getStatusErrorMessage(Throwable e) {
		if(e instanceof BusinessException) {
			return e.getMessage();
		}
		return e.toString();
	}

	/**
	 * Each record is rebuilt with its index, errors, status and processed time, plus values only
	 * for entries that name an output field. The new field list has one Field per such entry, in
	 * mapping order. For example, entries (acct→Name) and (Id→blank) produce a batch with the
	 * single field "Name".
	 */
	protected Batch outputValues(Batch batch, DataloadMapping mapping) {
		List<Record> outputRecords = new ArrayList<>();

		for(Record record : batch.getRecords()) {
			Record outputRecord = createNewRecord(record);
			try {
				for(DataloadMappingEntry entry : mapping.getEntries()) {
					if(StringUtils.isBlank(entry.getOutput_field())) {
						continue;
					}
					outputRecord.set(entry.getOutput_field(), record.get(entry.getOutput_field()));
				}
				outputRecords.add(outputRecord);
			} catch(Throwable e) {
				logger.error("Exception while processing the record " + record, e);
				outputRecord.addError(getStatusErrorMessage(e));
				outputRecords.add(outputRecord);
			}
		}
		Batch newBatch = new Batch().setRecords(outputRecords)
				.setFields(mapping.getEntries().stream()
						.filter(entry -> !StringUtils.isBlank(entry.getOutput_field()))
						.map(entry -> new Field(entry.getOutput_field()))
						.collect(Collectors.toList()));
		return newBatch;
	}

	private Record createNewRecord(Record record) {
		Record outputRecord = new Record();
		outputRecord.setIndex(record.getIndex());
		outputRecord.setErrors(record.getErrors());
		outputRecord.setStatus(record.getStatus());
		outputRecord.setProcessedAt(record.getProcessedAt());
		return outputRecord;
	}

	/**
	 * Entries missing either side are skipped, and so are entries where input equals output, since
	 * that value is already in place. For example, input "acct" with output "Name" sets Name to
	 * acct's value, and acct stays on the record.
	 */
	protected Batch mapValues(Batch batch, DataloadMapping mapping) {
		for(Record record : batch.getSuccessRecords()) {
			for(DataloadMappingEntry entry : mapping.getEntries()) {
				if(StringUtils.isBlank(entry.getInput_field())
						|| StringUtils.isBlank(entry.getOutput_field()) || entry.getInput_field().equals(entry.getOutput_field())) {
					continue;

				}
				try {

					record.set(entry.getOutput_field(), record.get(entry.getInput_field()));
				} catch(Throwable e) {
					logger.error("Exception while processing the record " + record, e);
					record.addError(getStatusErrorMessage(e));
				}
			}
		}
		return batch;
	}

	/**
	 * Each value is written back even when it was not null. If a formula fails, the field is set
	 * to null after the error is recorded.
	 */
	protected Batch deriveDefaultValues(Batch batch, DataloadMapping mapping) {
		for(Record record : batch.getSuccessRecords()) {
			for(DataloadMappingEntry entry : mapping.getEntries()) {
				// The output field is used when named, otherwise the input field. A formula runs
				// only when that field is null.
				String field = Dtils.firstNotBlank(new String[] { entry.getOutput_field(), entry.getInput_field() });
				try {
					if(StringUtils.isBlank(field)) {
						continue;
					}

					Object value = record.get(field);
					if(value == null) {
						value = deriveDefaultValue(batch, record, entry, value);
					}
					record.set(field, value);
				} catch(Throwable e) {
					logger.error("Exception while processing the record " + record, e);
					record.addError(getStatusErrorMessage(e));
					record.set(field, null);
				}
			}
		}
		return batch;
	}

	/**
	 * Only entries with a transform formula run. The formula reads and writes the output field, so
	 * it sees the value left by the copy and default passes.
	 */
	protected Batch transformValues(Batch batch, DataloadMapping mapping) {
		for(Record record : batch.getSuccessRecords()) {
			for(DataloadMappingEntry entry : mapping.getEntries()) {
				if(StringUtils.isBlank(entry.getTransform_formula())) {
					continue;
				}
				try {

				Object value = record.get(entry.getOutput_field());
				value = transformValue(batch, record, entry, value);
				record.set(entry.getOutput_field(), value);
				} catch(Throwable e) {
					logger.error("Exception while processing the record " + record, e);
					record.addError(getStatusErrorMessage(e));
					// On failure the output field is cleared, so the later projection copies null
					// for it.
					record.set(entry.getOutput_field(), null);
				}
			}
		}
		return batch;
	}

	private Object transformValue(Batch dataset, Record record, DataloadMappingEntry entry,
			Object value) {
		String field = entry.getOutput_field();
		if(StringUtils.isBlank(field) || StringUtils.isBlank(entry.getTransform_formula())) {
			return value;
		}

		FormulaContext context = new FormulaContext(record.getValuesMap(), dataset.getField(field), value);
		Object resp = formulaService.evaluate(entry.getTransform_formula(), context);
		// Results wrapped in FormulaValue are unwrapped to their raw value; deriveDefaultValue
		// returns its evaluation result as it is.
		if(resp instanceof FormulaValue) {
			return ((FormulaValue) resp).get();
		}
		return resp;
	}

	/**
	 * Without a default formula, the incoming null value is returned. The context's field
	 * definition is looked up by the entry's input field, even when the caller chose the output
	 * field.
	 */
	protected Object deriveDefaultValue(Batch dataset, Record record, DataloadMappingEntry entry,
			Object value) {
		if(StringUtils.isBlank(entry.getDefault_formula())) {
			return value;
		}
		FormulaContext context = new FormulaContext(record.getValuesMap(), dataset.getField(entry.getInput_field()), value);
		return formulaService.evaluate(entry.getDefault_formula(), context);
	}
}
