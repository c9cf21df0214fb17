/*
 * Resolves parent lookups for a batch. For each mapping entry whose value lookup is a parent
 * lookup, it gathers the distinct non-blank values of the entry's output field, queries the parent
 * object for records whose lookup field matches them, and stores a map from trimmed, lowercased
 * key to matching Ids in the LookupDataset under the entry's id. Each entry runs as its own job on
 * a ParallelExecutor and populateLookupValues waits for all of them. setWriterConfig and
 * setLookupDataset must be called first.
 */
package com.raldefen.dataloader.dao.sfdc;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.sfdc.model.Sobject;
import com.raldefen.common.sfdc.model.SobjectField;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.lookup.LookupDataset;
import com.raldefen.dataloader.dao.sfdc.model.SfdcSoqlResult;
import com.raldefen.dataloader.utils.DataloaderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentLookupValuesBuilder {
	private static final Logger logger = LoggerFactory.getLogger(ParentLookupValuesBuilder.class);

	private LookupDataset lookupDataset;
	private SfdcConnection conn;
	private WriterConfig writerConfig;

	private Sobject sobject;

	/**
	 * Resolves the target object's description once; it is used to check output fields and to
	 * scope RecordType lookups.
	 */
	public ParentLookupValuesBuilder(SfdcConnection conn, String sobjName) {
		this.conn = conn;
		this.sobject = conn.getSobject(sobjName);
	}

	public ParentLookupValuesBuilder setLookupDataset(LookupDataset lookupDataset) {
		this.lookupDataset = lookupDataset;
		return this;
	}

	public ParentLookupValuesBuilder setWriterConfig(WriterConfig writerConfig) {
		this.writerConfig = writerConfig;
		return this;
	}

	public void populateLookupValues(Batch batch, boolean clearPrevious) {
		List<DataloadMappingEntry> parentLookupEntries = writerConfig.getMapping().getEntries().stream()
				.filter(entry -> (entry.getValue_lookup() != null && entry.getValue_lookup().isParent()))
				.collect(Collectors.toList());

		if (parentLookupEntries.isEmpty()) {
			return;
		}

		List<Runnable> jobs = parentLookupEntries.stream().map(entry -> {
			// Clearing runs here, while the job list is built on the calling thread, so every
			// entry's old values are gone before any query starts.
			if (clearPrevious) {
				lookupDataset.clearLookupValues(entry.getId());
			}

			return (Runnable) () -> {
				String lookupField = entry.getValue_lookup().getParent_lookup_field();
				String valueField = "Id";

				// distinct is case-sensitive, so values such as Acme and acme are both queried;
				// their results merge later under one lowercased key.
				List<String> lookupKeys = batch.getRecords().stream().map(rec -> rec.getString(entry.getOutput_field()))
						.filter(value -> Dtils.isNotBlank(value)).distinct().collect(Collectors.toList());

				SobjectField field = sobject.getField(entry.getOutput_field());
				if (field == null) {
					throw new BusinessException("Sobject field " + sobject.getName() + "." + entry.getOutput_field()
							+ " not found while processing the parent lookup values");
				}

				Map<String, List<String>> lookupMap = getParentLookupValues(entry, lookupField, valueField, lookupKeys);
				lookupDataset.setLookupValues(entry.getId(), lookupMap);
			};
		}).collect(Collectors.toList());

		ParallelExecutor executor = new ParallelExecutor("Execute Lookup Soqls", 5, parentLookupEntries.size());
		jobs.forEach(job -> executor.submit(job));
		executor.await();
	}

	private Map<String, List<String>> getParentLookupValues(DataloadMappingEntry entry, String lookupField,
			String valueField, List<String> lookupKeys) {
		List<String> soqls = buildLookupSoqls(entry, lookupField, valueField, lookupKeys);
		logger.info("Executing " + soqls.size() + " soqls to get look values for field " + lookupField + " in object "
				+ entry);
		logger.info("Executing parent lookup soqls " + soqls);

		try {
			SfdcSoqlResult result = conn.queryFetchAll(soqls, 5);
			logger.info("Executing parent lookup soqls returned " + result.getTotalCount() + " records");
			Map<String, List<String>> lookupMap = new HashMap<>();
			result.getRecords().forEach(rec -> {
				String lookupKey = rec.getString(lookupField);
				if (Dtils.isNotBlank(lookupKey)) {
					String lookupValue = rec.getString(valueField);
					// Keys are trimmed and lowercased, so readers of the dataset must normalize
					// the same way; parent records sharing a key all add their Id, e.g. names
					// 'Acme ' and 'acme' give acme -> [id1, id2].
					List<String> values = lookupMap.get(lookupKey.trim().toLowerCase());
					if (values == null) {
						values = new ArrayList<String>();
						lookupMap.put(lookupKey.trim().toLowerCase(), values);
					}
					values.add(lookupValue);
				}
			});

			return lookupMap;
		} catch (Exception e) {
			throw new BusinessException("Error while executing Parent Lookup Soqls. Error [" + e.getMessage() + "]. "
					+ soqls, e);
		}
	}

	/**
	 * Packs keys into as few queries as fit: before adding a key it measures the escaped, joined
	 * IN clause built so far plus the raw key, and if that exceeds 19000 it emits a query for the
	 * current keys and starts a new group with this key. The bound covers only the IN clause, not
	 * the select, where or suffix text. An empty key list yields no queries.
	 */
	private List<String> buildLookupSoqls(DataloadMappingEntry entry, String lookupField, String valueField,
			List<String> lookupKeys) {
		final int maxLookupSoqlLength = 19000;

		List<String> soqls = new ArrayList<String>();
		List<String> lookupValuesBatch = new ArrayList<String>();
		for (int i = 0; i < lookupKeys.size(); i++) {
			String lookupKey = lookupKeys.get(i);
			String inClauseString = Dtils.joinAsInClause(DataloaderUtils.escapeSoqlValues(lookupValuesBatch));

			if ((inClauseString.length() + lookupKey.length()) > maxLookupSoqlLength) {
				soqls.add(createSoql(entry, lookupField, valueField, inClauseString));
				// start a new batch with the key that did not fit
				lookupValuesBatch.clear();
				lookupValuesBatch.add(lookupKey);
			} else {
				lookupValuesBatch.add(lookupKey);
			}
		}

		if (!lookupValuesBatch.isEmpty()) {
			soqls.add(createSoql(entry, lookupField, valueField,
					Dtils.joinAsInClause(DataloaderUtils.escapeSoqlValues(lookupValuesBatch))));
		}

		return soqls;
	}

	/**
	 * For lookup field Name on Account this builds select Name, Id from Account where Name in
	 * followed by the clause; when the lookup field is Id it is selected only once.
	 */
	private String createSoql(DataloadMappingEntry entry, String lookupField, String valueField,
			String inClauseString) {
		String sobjName = entry.getValue_lookup().getParent_object();
		
		String soql = "select " + (lookupField.equalsIgnoreCase(valueField) ? lookupField : lookupField + ", " + valueField) + " from "
				+ sobjName + " where " + lookupField + " in " + inClauseString;

		// Record type names repeat across objects, so the query is limited to record types of the
		// object being loaded.
		if (sobjName.equalsIgnoreCase("RecordType")) {
			soql += " and SobjectType = '" + sobject.getName() + "'";
		}

		String suffix = entry.getValue_lookup().getParent_lookup_soql_suffix();
		// The suffix goes after the IN clause, with an and inserted unless it already starts with
		// and, ignoring case; e.g. IsActive = true becomes ... and IsActive = true.
		if (Dtils.isNotBlank(suffix)) {

			suffix = suffix.trim();
			if (!suffix.toLowerCase().startsWith("and")) {
				soql += " and ";
			}

			soql += " " + suffix;
		}

		return soql;
	}
}
