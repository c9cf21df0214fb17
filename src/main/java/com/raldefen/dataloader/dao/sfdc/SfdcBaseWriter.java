/*
 * Base for writers that push records into a Salesforce object through the step source's connection
 * and API. The constructor builds a ParentLookupValuesBuilder for the step's object. initWriter
 * and setLookupDataset keep the writer config and the preloaded lookup dataset here and also hand
 * them to that builder, so both must be called before processLookups. Subclasses call
 * validateAndNormalizeFields to check that each target field is writable and to set its type from
 * the schema. They call processLookups to replace mapped values with values found in the lookup
 * dataset.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcApi;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.LookupMatchMode;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.lookup.LookupDataset;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;

import java.util.List;
import java.util.stream.Collectors;

public abstract class SfdcBaseWriter implements DataWriter {
	protected SfdcConnection conn;
	protected SfdcApi api;
	protected DataloadType dataloadType;

	protected SfdcStepSource stepSource;

	protected SfdcDataSource dataSource;

	protected List<Field> fields;
	protected List<String> fieldNames;

	// A preloaded lookup dataset
	protected LookupDataset lookupDataset;

	protected WriterConfig writerConfig;

	/**
	 * Boxed, but initWriter rejects a null flag, so after it runs this holds true or false.
	 */
	protected Boolean dryRun;
	private ParentLookupValuesBuilder parentLookupValueBuilder;

	public SfdcBaseWriter(SfdcStepSource stepSource, DataloadType dataloadType) {
		this.stepSource = stepSource;
		this.dataSource = (SfdcDataSource) stepSource.getDatasource();
		this.conn = dataSource.getConnection();
		this.api = dataSource.getApi();
		this.dataloadType = dataloadType;
		
		parentLookupValueBuilder = new ParentLookupValuesBuilder(conn, stepSource.getSobject());
	}

	@Override
	public void initWriter(WriterConfig writerConfig) {
		if (writerConfig.getDryRun() == null)
			throw new BusinessException("Dry run flag cannot be null but must be either true or false");

		this.writerConfig = writerConfig;
		parentLookupValueBuilder.setWriterConfig(writerConfig);
		this.dryRun = this.writerConfig.getDryRun();
	}

	@Override
	public void close() {
		// do nothing at this moment
	}

	@Override
	// A preloaded lookup dataset
	public void setLookupDataset(LookupDataset lookupDataset) {
		this.lookupDataset = lookupDataset;
		parentLookupValueBuilder.setLookupDataset(lookupDataset);
	}

	/**
	 * Reads writerConfig and lookupDataset, so initWriter, and setLookupDataset when any entry has
	 * a value lookup, must have run first.
	 */
	protected void processLookups(Batch batch) {
		// if no mapping is set, lookups are not needed
		if (writerConfig.getMapping() == null)
			return;

		// Parent lookup values are filled in first, then each mapping entry with a value lookup
		// rewrites its output field.
		parentLookupValueBuilder.populateLookupValues(batch, true);
		for (DataloadMappingEntry entry : writerConfig.getMapping().getEntries()) {
			if (entry.getValue_lookup() == null || entry.getValue_lookup().isNone())
				continue;

			for (Record record : batch.getRecords()) {
				String beforeLookupValue = TypeUtils.toString(record.get(entry.getOutput_field()));
				// Blank values are left as they are and are never looked up.
				if (Dtils.isBlank(beforeLookupValue))
					continue;

				List<String> possibleLookupValues = lookupDataset.getLookupValues(entry.getId(), beforeLookupValue);
				// With no match, set_null clears the field, throw_error adds a record error, and
				// any other mode keeps the original value.
				if (possibleLookupValues.isEmpty()) {
					if (entry.getValue_lookup().getNone_match_mode() == LookupMatchMode.set_null) {
						record.set(entry.getOutput_field(), null);
					} else if (entry.getValue_lookup().getNone_match_mode() == LookupMatchMode.throw_error) {
						record.addError(
								"For field [" + entry.getOutput_field() + "] could not find a lookup value for [" + beforeLookupValue + "]");
					}
				} else if (possibleLookupValues.size() > 1) {
					// Example: value "abc" with matches ["a1", "a2"] becomes "a1" under
					// pick_first, gets an error naming 2 matches under throw_error, and stays
					// "abc" under any other mode.
					if (entry.getValue_lookup().getMore_match_mode() == LookupMatchMode.pick_first) {
						record.set(entry.getOutput_field(), possibleLookupValues.get(0));
					} else if (entry.getValue_lookup().getMore_match_mode() == LookupMatchMode.throw_error) {
						record.addError("For field [" + entry.getOutput_field() + "] found [" + possibleLookupValues.size()
								+ "] matches for value [" + beforeLookupValue + "]");
					}
				} else {
					// A single match always replaces the value, whatever the match modes say.
					record.set(entry.getOutput_field(), possibleLookupValues.get(0));
				}
			}
		}
	}
	
	protected void validateAndNormalizeFields(String sobject, List<Field> fields) {
		if (fields == null)
			return;
		
		// The list and its names are stored before any field is checked, so they are already set
		// if a later field throws.
		this.fields = fields;
		this.fieldNames = fields.stream().map(field -> field.getName()).collect(Collectors.toList());
		fields.forEach(field -> {
			// Dotted names such as Account.Name are rejected before any schema lookup.
			if (field.getName().contains("."))
				throw new BusinessException("Reference fields are not supported in Dataload imports. Field [" + field.getName() + "]");

			SobjectField fieldObj = conn.getSobjectField(sobject, field.getName());
			
			// If the field name is Id, then it is neither Createable or Updateable but writable
			// Also for custom Metadata object, there is no idea what field this is about and can't find if updateable or createable
			if (!fieldObj.isId() && !sobject.toLowerCase().endsWith("__mdt") && !fieldObj.isUpdateable() && !fieldObj.isCreateable()) {
				throw new BusinessException("The Field [" + conn.getSobject(sobject).getName() + "." + field.getName() + "] is not writable!");
			}

			// The type is set on the caller's Field objects in place.
			field.setType(SfdcFieldType.toDataFieldType(fieldObj.getType()));
		});
		
	}
	
}
