/*
 * Builds a LookupDataset for one step by walking its mapping entries in order. Each entry whose
 * value lookup is from_file or from_soql gets its own key-to-values map, stored under the entry
 * id, and entries with no lookup or another type add nothing. Both loaders share collect, which
 * trims and lower-cases keys the same way LookupDataset does. A missing lookup file or a step
 * output that is not Salesforce throws and stops the whole build.
 */
package com.raldefen.dataloader.dao.sfdc.lookup;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.LookupConfig;
import com.raldefen.dataloader.common.model.LookupType;
import com.raldefen.dataloader.dao.csv.TextFileReader;
import com.raldefen.dataloader.dao.sfdc.model.SfdcDataSource;
import com.raldefen.dataloader.model.DataloadState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the lookup values of a step before it runs: file lookups from their csv file (lookup field
 * to Id) and soql lookups through the step output's Salesforce connection. Parent lookups are
 * queried per batch by the writer, so they start empty here.
 */
public class LookupDatasetBuilder {
	private static final Logger logger = LoggerFactory.getLogger(LookupDatasetBuilder.class);

	/**
	 * A step without a mapping still gets an empty dataset, so callers never receive null.
	 */
	public LookupDataset build(DataloadState state, DataloadStep step) {
		LookupDataset dataset = new LookupDataset();
		if (step.getMapping() == null) {
			return dataset;
		}
		for (DataloadMappingEntry entry : step.getMapping().getEntries()) {
			LookupConfig lookup = entry.getValue_lookup();
			// A null lookup config gives a null type, so the entry is skipped like one with no
			// lookup.
			LookupType type = lookup == null ? null : lookup.getType();
			if (type == LookupType.from_file) {
				dataset.setLookupValues(entry.getId(), loadFileLookup(step, lookup));
			} else if (type == LookupType.from_soql) {
				dataset.setLookupValues(entry.getId(), loadSoqlLookup(step, lookup));
			}
		}
		return dataset;
	}

	private Map<String, List<String>> loadFileLookup(DataloadStep step, LookupConfig lookup) {
		// The configured path goes through the step input's variable handler first; a relative
		// result is resolved against the working directory.
		File file = new File(step.getInput().getVarHandler().replace(lookup.getFile()));
		if (!file.exists()) {
			throw new BusinessException("Lookup file [" + file.getAbsolutePath() + "] not found");
		}
		logger.info("Loading lookup values of field [" + lookup.getFile_lookup_field() + "] from file " + file);
		Map<String, List<String>> values = new HashMap<>();
		// File lookups always take their values from the Id column.
		TextFileReader.forEach(file, collect(values, lookup.getFile_lookup_field(), "Id"));
		return values;
	}

	private Map<String, List<String>> loadSoqlLookup(DataloadStep step, LookupConfig lookup) {
		if (step.getOutput() == null || !(step.getOutput().getDatasource() instanceof SfdcDataSource)) {
			throw new BusinessException("Soql lookups need a Salesforce output in step " + step);
		}
		SfdcDataSource ds = (SfdcDataSource) step.getOutput().getDatasource();
		logger.info("Loading lookup values of field [" + lookup.getSoql_lookup_field() + "] using soql " + lookup.getSoql());
		Map<String, List<String>> values = new HashMap<>();
		// The value field falls back to Id when soql_value_field is blank.
		ds.getConnection().queryFetchAll(lookup.getSoql()).getRecords()
				.forEach(collect(values, lookup.getSoql_lookup_field(), Dtils.firstNotBlank(lookup.getSoql_value_field(), "Id")));
		return values;
	}

	/**
	 * Adds the value field of each record under its lookup field; records with a blank key are
	 * skipped.
	 */
	private Consumer<Record> collect(Map<String, List<String>> values, String lookupField, String valueField) {
		return rec -> {
			// Keys that differ only in case or outer spaces share one list: rows keyed "ACME" and
			// " acme " give the key "acme" with both values, in row order.
			String key = rec.getString(lookupField);
			if (Dtils.isNotBlank(key)) {
				values.computeIfAbsent(key.trim().toLowerCase(), k -> new ArrayList<>()).add(rec.getString(valueField));
			}
		};
	}
}
