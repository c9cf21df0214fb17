/*
 * Runs a field data analysis job that queries each configured sobject and gathers per-field
 * statistics into one FdaResult shared by every sobject. run() submits one task per sobject to a
 * ParallelExecutor and waits for all of them. It then sets the final status, sorts the fields,
 * saves, and publishes a final event. For each sobject, buildSoql picks the fields and stores
 * per-thread flags and the deep-analysis field list. The record-level analyze methods, running on
 * that same thread, read those values while execute pages through the query batches.
 */
package com.raldefen.renrotix.internal.fielddataanalysis;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.WildcardMatcher;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaField;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.renrotix.internal.fielddataanalysis.model.FdaValue;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @purpose Execute soql and analyze and update statistics
 */

public class FdaScheduledJob extends Job {

	/**
	 * Logs under this fixed category string, not under the class object.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.fielddataanalysis.FieldDataAnalysisScheduledJob");

	/**
	 * Holds status, counters and messages; worker threads update it and it is saved and published
	 * as progress.
	 */
	private FdaRun run;
	private FdaJob job;
	private Connection conn;

	// buildSoql sets these for one sobject and its records are analyzed on the same thread, while
	// other sobjects run on other threads, so each thread keeps its own.
	private ThreadLocal<Boolean> createddatePresent = ThreadLocal.withInitial(() -> false);
	private ThreadLocal<Boolean> lastModifiedPresent = ThreadLocal.withInitial(() -> false);
	private ThreadLocal<Boolean> recordTypeIdPresent = ThreadLocal.withInitial(() -> false);

	/**
	 * Lower-cased names of fields whose individual values are tallied; set only when the job
	 * enables deep analysis, otherwise each thread keeps an empty list.
	 */
	private ThreadLocal<List<String>> deepAnalyzeFields = ThreadLocal.withInitial(ArrayList::new);

	/**
	 * One result shared by all sobject threads; fields come from getStats as records are analyzed.
	 */
	private FdaResult result;

	/**
	 * Sum of the query total sizes over all sobjects; atomic because each worker adds its own
	 * query's total.
	 */
	private AtomicInteger totalSize = new AtomicInteger();

	/**
	 * Tags the result with the run, job and connection ids and resolves the connection once,
	 * before any worker starts.
	 */
	public FdaScheduledJob(FdaJob job, FdaRun run) {
		super("Field Data Analysis - " + job.getName());
		this.result = new FdaResult();
		this.result.setJobId(run.getJobId());
		this.result.setRunId(run.getId());
		this.result.setConnId(job.getConnId());
		this.conn = ConnectionService.INSTANCE.getConnectionById(job.getConnId());
		this.job = job;
		this.run = run;
	}

	/**
	 * Always returns OK; the outcome is carried by the run's status and messages instead.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		run.setStartedAt(ZonedDateTime.now());

		try {
			// Pool size is the smaller of the sobject count and the job's thread setting, for
			// example 3 sobjects with 8 threads gives 3 workers.
			ParallelExecutor executor = new ParallelExecutor("Field Data Analysis", Math.min(job.getSobjects().size(), job.getThreads()));

			run.setStatus(FdaStatus.analyzing);
			for (String sobj : job.getSobjects()) {
				executor.submit(() -> {
					try {
						// A failing sobject is logged and appended to the run messages while the
						// other sobjects continue, which later yields completed_with_errors.
						analyze(sobj, monitor);
					} catch (Exception e1) {
						logger.error("Exception while analyzing the Sobject [" + sobj + "]", e1);
						run.addMessage("Exception while analyzing Sobject [" + sobj + "] " + e1.getMessage());
					}
				});
			}
			executor.await();

			// execute sets canceled when it sees cancellation, and this keeps that status from
			// being overwritten.
			if (run.getStatus() != FdaStatus.canceled) {
				if (Dtils.isNotBlank(run.getMessages())) {
					run.setStatus(FdaStatus.completed_with_errors);
				} else {
					run.setStatus(FdaStatus.completed);
				}
			}

		} catch (Exception e) {
			logger.error("Exception while analyzing the fields", e);
			// The exception message replaces any per-sobject messages collected so far.
			run.setMessages(e.getMessage());
			run.setStatus(FdaStatus.error);
		}

		if (result.getFields() != null) {
			// Orders fields by populated count, highest first, so a field with 120 values comes
			// before one with 45.
			result.getFields().sort((o1, o2) -> {
				return TypeUtils.compareReverse(o1.getPopulatedCount(), o2.getPopulatedCount());
			});

			for (FdaField field : result.getFields()) {
				// Done after every worker has finished, on both the success and the error path,
				// just before the final save.
				field.clearCache();
			}
		}

		run.setCompletedAt(ZonedDateTime.now());
		save();
		EventService.instance.publish(Events.FieldAnalysisRun_UpdatedFinal, run);
		return Status.OK_STATUS;

	}

	/**
	 * Fetches the sobject metadata, builds the query and runs it on the same worker thread, so the
	 * thread-local flags set by buildSoql are the ones the record analysis reads.
	 */
	private void analyze(String sobjName, IProgressMonitor monitor) {
		SobjectDetails sobject = this.conn.getSobject(sobjName, true, monitor);
		execute(sobject, buildSoql(sobject), monitor);
	}

	/**
	 * With no job field pattern, every field is taken except id and boolean, system, address,
	 * base64, formula boolean, auto-number and rollup fields; otherwise only names matching the
	 * wildcard pattern are taken.
	 */
	private String buildSoql(SobjectDetails sobject) {
		WildcardMatcher fieldMatcher = new WildcardMatcher(job.getFields());

		List<String> fields = new ArrayList<>();
		if (Dtils.isBlank(job.getFields())) {
			fields = sobject.getFields().stream().filter(fld -> {
				return (!Dtils.equalsIgnoreCase(fld.getName(), "id") && !fld.isTypeBoolean() && !fld.isSystemField() && !fld.isTypeAddress()
						&& !fld.isTypeBase64() && !fld.isFormulaBooleanField() && !fld.isAutoNumber() && !fld.isRollupField());}).map(fld -> fld.getName())
					.collect(Collectors.toList());

		} else {
			// get list of match fields
			fields = sobject.getFields().stream().filter(fld -> fieldMatcher.matches(fld.getName())).map(fld -> fld.getName())
					.collect(Collectors.toList());
		}

		// add record type name, createddate and lastmodifieddate
		recordTypeIdPresent.set(fields.stream().filter(fld -> fld.toLowerCase().equals("recordtypeid")).findFirst().isPresent());
		// The record type name is added only when recordtypeid is selected and the sobject has a
		// RecordType relationship.
		if (recordTypeIdPresent.get()) {
			if (sobject.isValidField("RecordType")) {
				fields.add("RecordType.Name");
			}
		}

		// The flag records whether the user selected createddate; if not, it is added only to
		// supply timestamps and is skipped as a field later.
		createddatePresent.set(fields.stream().filter(fld -> fld.toLowerCase().equals("createddate")).findFirst().isPresent());
		if (!createddatePresent.get()) {
			// Add createddate field if the sobject has one
			if (sobject.isValidField("createddate")) {
				fields.add("createddate");
			}
		}

		lastModifiedPresent.set(fields.stream().filter(fld -> fld.toLowerCase().equals("lastmodifieddate")).findFirst().isPresent());
		if (!lastModifiedPresent.get()) {
			// Add Last modified field if the sobject has one
			if (sobject.isValidField("lastmodifieddate")) {
				fields.add("lastmodifieddate");
			}
		}

		// For example, fields Name and createddate on Account with suffix "where X" give "select "
		// plus the two names joined by Dtils.toCsv, then " from Account where X".
		String soql = "select " + Dtils.toCsv(fields) + " from " + sobject.getName();

		if (Dtils.isNotBlank(job.getSoqlSuffix())) {
			soql += " " + job.getSoqlSuffix();
		}

		List<SobjectField> sobjFields = fields.stream().map(fld -> sobject.getField(fld)).collect(Collectors.toList());

		// "all", in any case and with surrounding spaces, becomes the match-everything pattern.
		// Picklist-based fields are included whenever deep picklist analysis is on, whatever the
		// pattern.
		if (job.isDeepAnalyzeValues()) {
			String deepFields = Dtils.emptyIfNull(job.getDeepAnalyzeFields());
			if (deepFields.trim().equalsIgnoreCase("all")) {
				deepFields = "*";
			}
			WildcardMatcher deepMatcher = new WildcardMatcher(deepFields);
			deepAnalyzeFields.set(sobjFields.stream().filter(fld -> {
				if (fld.isTypePicklistBased() && job.isDeepAnalyzePicklists()) {
					return true;
				}
				return deepMatcher.matches(fld.getName());
			}).map(fld -> fld.getName().toLowerCase()).collect(Collectors.toList()));
		}

		return soql;
	}

	/**
	 * Returns at once if the run was already cancelled before this sobject's query starts.
	 */
	private void execute(SobjectDetails sobject, String soql, IProgressMonitor monitor) {
		if (run.isCancelled()) {
			return;
		}

		StopWatch swUpdate = new StopWatch();

		// execute soql and get the results
		SoqlQueryState state = conn.executeSoql(new SoqlQueryState(conn, soql), monitor);
		// Adds this sobject's total to the shared counter so the run total covers every sobject
		// queried so far.
		totalSize.addAndGet(state.getTotalSize());
		run.setTotalSize(totalSize.get());

		// Saves and publishes right after the first query so listeners see the new total before
		// any records are analyzed.
		save();
		EventService.instance.publish(Events.FieldAnalysisRun_Updated, run);

		while (true) {

			if (run.isCancelled()) {
				// Checked before each batch; this is where the canceled status is set.
				run.setStatus(FdaStatus.canceled);
				return;
			}

			run.setTotalSize(totalSize.get());
			// The stream is used only for its side effects; collect forces every record through
			// it. Once the run is cancelled, the remaining records in the batch are skipped.
			state.getRecords().stream().map(rec -> {
				if (run.isCancelled()) {
					return null;
				}

				// A case-insensitive copy lets lookups such as "createddate" and "recordtypeid"
				// match whatever casing the record keys use.
				Map<String, Object> recValues = Dtils.newMapIgnoreCase();
				for (String fld : rec.getValues().keySet()) {
					recValues.put(fld, rec.getValue(fld));
				}
				analyze(sobject, recValues);
				run.incrementRecordsAnalyzed();

				return null;
			}).collect(Collectors.toList());

			// Saves and publishes when more than 60 seconds have passed since the last reset,
			// checked once per batch.
			if (swUpdate.getTime() > 60000) {
				swUpdate.reset();
				save();
				EventService.instance.publish(Events.FieldAnalysisRun_Updated, run);
			}

			if (state.isDone()) {
				break;
			}

			if (run.isCancelled()) {
				return;
			}

			// clear all records
			state.getRecords().clear();

			// Get the next batch
			state = conn.executeSoqlNextBatch(state, Integer.MAX_VALUE, 1, monitor);

		}

	}

	/**
	 * Persists the run and the shared result together so the stored progress and statistics stay
	 * in step.
	 */
	private void save() {
		FdaService.INSTANCE.saveRun(run);
		FdaService.INSTANCE.saveResult(result);
	}

	private void analyze(SobjectDetails sobject, Map<String, Object> recValues) {
		// Timestamps are read before the loop so every field gets this record's dates, even when
		// the date fields are excluded as fields.
		ZonedDateTime createdAt = TypeUtils.toDateTime(recValues.get("createddate"));
		ZonedDateTime lastModifiedAt = TypeUtils.toDateTime(recValues.get("lastmodifieddate"));

		for (String fld : recValues.keySet()) {
			if (!createddatePresent.get() && fld.equalsIgnoreCase("createddate")) {
				// skip if created date was added only for tracking
				continue;
			}
			if (!lastModifiedPresent.get() && fld.equalsIgnoreCase("lastmodifieddate")) {
				// skip if last modified date was added only for tracking
				continue;
			}

			SobjectField fldObj = sobject.getField(fld);
			// Keys with no field metadata on the sobject are skipped.
			if (fldObj != null) {
				FdaField stats = this.result.getStats(sobject, sobject.getField(fld));
				boolean deepAnalyze = job.isDeepAnalyzeValues() && deepAnalyzeFields.get().contains(fldObj.getName().toLowerCase());
				stats.setDeepAnalyzed(deepAnalyze);
				analyze(stats, sobject, sobject.getField(fld), createdAt, lastModifiedAt, recValues, recValues.get(fld), deepAnalyze);
			}
		}
	}

	/**
	 * analyzedCount counts every value. A null or whitespace-only string counts as blank and stops
	 * there; any other value counts as populated before the default, date-range and type-specific
	 * checks.
	 */
	public void analyze(FdaField fld, SobjectDetails sobj, SobjectField field, ZonedDateTime createdAt, ZonedDateTime lastModifiedAt,
			Map<String, Object> record, Object value, boolean deepAnalyze) {
		try {
			fld.analyzedCount++;

			if (value == null || ((value instanceof String) ? StringUtils.isBlank((String) value) : false)) {
				fld.blankCount++;
				return;
			} else {
				fld.populatedCount++;
			}

			if (field.getDefaultValue() != null) {
				String strValue = TypeUtils.toString(value);
				// The default value is compared with the value converted to a string, so a numeric
				// 5 matches a default of "5".
				if (field.getDefaultValue().equals(strValue)) {
					fld.defaultCount++;
				}
			}

			// A type code that FieldType cannot parse is treated as a string.
			FieldType fieldType = Dtils.tryOf(() -> FieldType.fromCode(field.getType())).orElse(FieldType.string);

			// Created and modified ranges are only tracked for records that carry a created date.
			if (createdAt != null) {
				if (fld.firstCreated == null) {
					fld.firstCreated = createdAt;
				} else if (fld.firstCreated.isAfter(createdAt)) {
					fld.firstCreated = createdAt;
				}
				if (fld.lastCreated == null) {
					fld.lastCreated = createdAt;
				} else if (fld.lastCreated.isBefore(createdAt)) {
					fld.lastCreated = createdAt;
				}

				if (fld.firstModified == null) {
					fld.firstModified = lastModifiedAt;
				} else if (fld.firstModified.isAfter(lastModifiedAt)) {
					fld.firstModified = lastModifiedAt;
				}
				if (fld.lastModified == null) {
					fld.lastModified = lastModifiedAt;
				} else if (fld.lastModified.isBefore(lastModifiedAt)) {
					fld.lastModified = lastModifiedAt;
				}
			}

			switch (fieldType) {
			case string:
			case email:
			case phone:
			case url:
			case picklist:
			case multipicklist:
			case combobox:
			case textarea:
				analyzeString(fld, value);
				break;

			case percent:
			case currency:
			case double_:
			case int_:
				analyzeNumber(fld, value);
				break;

			case date:
				analyzeDate(fld, value);
				break;

			case datetime:
				analyzeDateTime(fld, value);
				break;

			// Other types, such as booleans and references, get only counts and date ranges.
			default:
				break;

			}

			if (deepAnalyze) {
				if (fieldType == FieldType.multipicklist) {
					String svalue = TypeUtils.toString(value);
					// A multipicklist value "A;B" is tallied as A and as B separately.
					String[] split = svalue.split(";");
					for (String splitvalue : split) {
						analyzeDeepValue(fld, sobj, field, record, splitvalue);
					}
				} else {
					analyzeDeepValue(fld, sobj, field, record, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("Error while analyzing field " + fld.fieldName + " with value " + value + ". " + e.getMessage());
			// A failure on one value is counted and logged without stopping the rest of the
			// record's fields.
			fld.analysisErrors++;
		}
	}

	/**
	 * Distinct values are keyed on the raw value. Each value is tallied under "__all__" and also
	 * under its record type label when the record's type can be resolved.
	 */
	public void analyzeDeepValue(FdaField fld, SobjectDetails sobject, SobjectField sfld, Map<String, Object> record, Object value) {
		fld.distinctValuesMap.put(value, true);
		fld.distinctCount = fld.distinctValuesMap.size();

		String strValue = TypeUtils.toString(value);
		analyzeDeepValue(fld, strValue, "__all__");

		String recordTypeName = getRecordTypeName(fld, sobject, record);
		if (recordTypeName == null) {
			return;
		}

		analyzeDeepValue(fld, strValue, recordTypeName);

	}

	/**
	 * This method doesn't check for distinctValues.
	 */
	public void analyzeDeepValue(FdaField fld, String strValue, String recordType) {

        // Creates the per-record-type bucket and the per-value counter the first time each is
        // seen; values are keyed by their string form.
        Map<String, FdaValue> allValues = fld.getValues().get(recordType);

		if (allValues == null) {
			allValues = new HashMap<>();
			fld.getValues().put(recordType, allValues);
		}

		FdaValue stat = allValues.get(strValue);

		if (stat == null) {
			stat = new FdaValue();
			stat.setValue(strValue);
			allValues.put(strValue, stat);
		}

		stat.increment();

	}

	public String getRecordTypeName(FdaField fld, SobjectDetails sobj, Map<String, Object> record) {

		// Builds the record type id-to-label map once per field, from the sobject metadata, and
		// reuses it for later records.
		if (fld.recordTypeValues == null) {
			// RecordType has not been loaded
			fld.recordTypeValues = new HashMap<>();

			// load the record types
			for (RecordTypeInfo rt : sobj.getRecordTypeInfos()) {
				fld.recordTypeValues.put(rt.getRecordTypeId(), rt.getLabel());
			}
		}

		String recordTypeId = (String) record.get("recordtypeid");
		// Returns null when recordtypeid was not queried or the id has no label, so only the
		// "__all__" bucket is updated.
		return fld.recordTypeValues.get(recordTypeId);
	}

	/**
	 * Keeps the earliest and latest values; the first value seen sets both.
	 */
	public void analyzeDateTime(FdaField fld, Object value) {
		ZonedDateTime date = TypeUtils.toDateTime(value);
		if (fld.earliestValue == null) {
			fld.earliestValue = date;
		} else if (fld.earliestValue.isAfter(date)) {
			fld.earliestValue = date;
		}

		if (fld.latestValue == null) {
			fld.latestValue = date;
		} else if (fld.latestValue.isBefore(date)) {
			fld.latestValue = date;
		}
	}

	public void analyzeDate(FdaField fld, Object value) {
		// Dates are converted and then go through the same earliest and latest logic as datetimes.
		analyzeDateTime(fld, TypeUtils.toDate(value));
	}

	public void analyzeNumber(FdaField fld, Object value) {
		// Tracks the smallest and largest numeric values seen for the field.
		double dvalue = TypeUtils.toDouble(value);

		fld.maxValue = max(fld.maxValue, dvalue);
		fld.minValue = min(fld.minValue, dvalue);
	}

	public void analyzeString(FdaField fld, Object value) {
		String strValue = TypeUtils.toString(value);
		int length = strValue.length();

		if (Dtils.isBlank(strValue)) {
			fld.blankCount++;
		}

		// Tracks the shortest and longest string lengths, so values "ab" and "abcd" give a minimum
		// of 2 and a maximum of 4.
		fld.maxLength = max(fld.maxLength, length);
		fld.minLength = min(fld.minLength, length);
	}

	public Integer max(Integer v1, Integer v2) {
		// A null side counts as 0, so max(null, 7) is 7.
		return Math.max(Dtils.firstNotNull(v1, 0), Dtils.firstNotNull(v2, 0));
	}

	public Integer min(Integer v1, Integer v2) {
		// A null side counts as Integer.MAX_VALUE, so the first real value wins: min(null, 5) is
		// 5.
		return Math.min(Dtils.firstNotNull(v1, Integer.MAX_VALUE), Dtils.firstNotNull(v2, Integer.MAX_VALUE));
	}

	public Double max(Double v1, Double v2) {
		return Math.max(Dtils.firstNotNull(v1, 0.0), Dtils.firstNotNull(v2, 0.0));
	}

	public Double min(Double v1, Double v2) {
		// Same rule with Double.MAX_VALUE, so min(null, 2.5) is 2.5.
		return Math.min(Dtils.firstNotNull(v1, Double.MAX_VALUE), Dtils.firstNotNull(v2, Double.MAX_VALUE));
	}

}
