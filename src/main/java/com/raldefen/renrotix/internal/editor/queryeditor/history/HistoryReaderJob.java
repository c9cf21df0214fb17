/*
 * Runs as a background job that fetches the field-history rows of one record, merges them into one
 * entry per change, and passes the result to an optional callback. The run method builds the query
 * with buildQuery, executes it on the object's current connection, and converts the response in
 * buildHistoryRecords. It then notifies the callback. The callback is read only once, at the end
 * of run, so it must be set before the job is scheduled. Query failures are reported through the
 * response's success flag and error message, while run returns OK status.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.history;

import com.raldefen.renrotix.internal.common.JobCallback;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.query.QueryExecutor;
import com.raldefen.renrotix.internal.connection.model.query.QueryExecutorResponse;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.ObjectComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class HistoryReaderJob extends Job {
  private final ObjectComponent object;
  private final String recordId;
  /**
   * Left null, the job still runs the query but nobody receives the result.
   */
  private JobCallback callback = null;

  /**
   * The job name is built from the object label and the record id, so each job shows which record
   * it is loading.
   */
  public HistoryReaderJob(ObjectComponent object, String recordId) {
    super(new StringBuilder("Retrieving History of ").append(object.getLabel()).append(" record ")
        .append(recordId).append("...").toString());
    this.object = object;
    this.recordId = recordId;
  }

  public void setCallback(JobCallback callback) {
    this.callback = callback;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    monitor.beginTask("Retrieving History...", 1);

    String historyQuery = buildQuery();
    QueryExecutor executor = new QueryExecutor(ConnectionService.INSTANCE.getCurrentConnection(object),
        historyQuery, true);
    // Called directly rather than scheduled, so the query runs on this job's thread and the
    // response is ready on the next line.
    executor.run();

    QueryExecutorResponse response = executor.getQueryExecutorResponse();

    HistoryReaderResponse historyResponse = buildHistoryRecords(response);

    if (callback != null) {
      callback.fireJobCompletedAsync(historyResponse);
    }

    return Status.OK_STATUS;
  }

  /**
   * Copies the status fields first, so a failed query with no record group still yields a usable
   * response without records. Otherwise each row becomes a HistoryRecordRaw. The rows are sorted
   * and merged into HistoryRecords keyed by timestamp and type. The distinct field names are
   * collected, and the merged records are sorted and chained to their neighbours.
   */
  protected HistoryReaderResponse buildHistoryRecords(QueryExecutorResponse queryResponse) {
    HistoryReaderResponse response = new HistoryReaderResponse();
    response.setQueryResponse(queryResponse);
    response.setSuccess(queryResponse.isSuccess());
    response.setErrorMessage(queryResponse.getErrorMessage());

    if (queryResponse.getRecordGroup() != null) {
      for (com.raldefen.renrotix.internal.connection.model.query.Record record : queryResponse
          .getRecordGroup().getRecords()) {
        HistoryRecordRaw raw = new HistoryRecordRaw();

        raw.setId(record.getValueAsString("Id"));
        raw.setField(record.getValueAsString("Field"));
        raw.setOldValue(record.getValueAsString("OldValue"));
        raw.setNewValue(record.getValueAsString("NewValue"));
        raw.setCreatedBy(record.getValueAsString("CreatedBy.Name"));
        // CreatedDate is cast to String before parsing, so a non-string value would throw
        // ClassCastException here.
        raw.setCreatedDate(Utils.parseIsoDate((String) record.getValue("CreatedDate")));

        response.addRecordRaw(raw);
      }

      // The raw order matters because later raws in the merge loop overwrite createdBy and any
      // repeated field value in the same merged record.
      Collections.sort(response.getRecordsRaw());

      // Raw entries sharing the same timestamp and change type are merged into one record
      Set<String> fields = new TreeSet<>();
      // Key example: rows for Name and Phone with the same CreatedDate and type UPDATED both map
      // to key date + "-UPDATED" and end up in one HistoryRecord holding both fields.
      Map<String, HistoryRecord> recordsMap = new HashMap<>();
      for (HistoryRecordRaw raw : response.getRecordsRaw()) {
        HistoryRecordType historyType = getHistoryType(raw);
        HistoryRecord hRecord =
            recordsMap.get(new StringBuilder().append(raw.getCreatedDate()).append("-")
                .append(historyType).toString());
        if (hRecord == null) {
          hRecord = new HistoryRecord();
          hRecord.setCreatedDate(raw.getCreatedDate());
          hRecord.setHistoryType(historyType);
          recordsMap.put(
              new StringBuilder().append(raw.getCreatedDate()).append("-").append(historyType)
                  .toString(),
              hRecord);
        }
        hRecord.addNewValue(raw.getField(), raw.getNewValue());
        hRecord.addOldValue(raw.getField(), raw.getOldValue());
        // Overwritten by every raw merged into this record, so the last raw in sorted order sets
        // the author.
        hRecord.setCreatedBy(raw.getCreatedBy());

        // TreeSet keeps each field name once, in natural order; with natural ordering, a null
        // Field value would make add throw.
        fields.add(raw.getField());
      }

      // HashMap values come out in no defined order, hence the sort by HistoryRecord.compareTo
      // (date, then type name).
      response.setRecords(new ArrayList<>(recordsMap.values()));
      Collections.sort(response.getRecords());

      response.setFields(new ArrayList<>(fields));
      Collections.sort(response.getFields());

      // Links records in chronological order, so HistoryRecord.getNewValue on a CREATED entry can
      // read the old values of the entry after it.
      HistoryRecord prevRecord = null;
      for (HistoryRecord record : response.getRecords()) {
        record.setPrevRecord(prevRecord);
        if (prevRecord != null) {
          prevRecord.setNextRecord(record);
        }
        prevRecord = record;
      }

      return response;
    }

    return response;
  }

  /**
   * Matches the Field value case-insensitively against the three special markers; any other value,
   * including null, counts as UPDATED.
   */
  private HistoryRecordType getHistoryType(HistoryRecordRaw raw) {
    if ("Created".equalsIgnoreCase(raw.getField())) {
      return HistoryRecordType.CREATED;
    } else {
      if ("Locked".equalsIgnoreCase(raw.getField())) {
        return HistoryRecordType.LOCKED;
      } else if ("Unlocked".equalsIgnoreCase(raw.getField())) {
        return HistoryRecordType.UNLOCKED;
      } else {
        return HistoryRecordType.UPDATED;
      }
    }
  }

  /**
   * Examples: "Invoice__c" has "__c" removed and becomes Invoice__History with ParentId. "Account"
   * becomes AccountHistory with AccountId. "Opportunity" becomes OpportunityFieldHistory with
   * OpportunityId. StringUtils.replace removes every "__c" occurrence in the name, not only a
   * suffix.
   */
  protected String buildQuery() {
    String parentIdName = "ParentId";
    String objectFullName = StringUtils.replace(object.getFullName(), "__c", "");
    String historyObjectName =
        new StringBuilder(String.valueOf(objectFullName)).append("__History").toString();

    // Standard objects use their own history object and parent id field names
    if ("Account".equalsIgnoreCase(objectFullName) || "Case".equalsIgnoreCase(objectFullName)
        || "Entitlement".equalsIgnoreCase(objectFullName)
        || "ServiceContract".equalsIgnoreCase(objectFullName)
        || "ContractLineItem".equalsIgnoreCase(objectFullName)
        || "Contract".equalsIgnoreCase(objectFullName) || "Lead".equalsIgnoreCase(objectFullName)
        || "Solution".equalsIgnoreCase(objectFullName)
        || "Contact".equalsIgnoreCase(objectFullName)) {
      historyObjectName =
          new StringBuilder(String.valueOf(objectFullName)).append("History").toString();
      parentIdName = new StringBuilder(String.valueOf(objectFullName)).append("Id").toString();
    } else if ("Opportunity".equalsIgnoreCase(objectFullName)) {
      historyObjectName =
          new StringBuilder(String.valueOf(objectFullName)).append("FieldHistory").toString();
      parentIdName = new StringBuilder(String.valueOf(objectFullName)).append("Id").toString();
    }

    // Escape backslashes and quotes so the id cannot break out of the string literal
    String escapedRecordId =
        StringUtils.replace(StringUtils.replace(recordId, "\\", "\\\\"), "'", "\\'");

    // Backslashes were doubled before quotes were escaped, so the backslash added before a quote
    // is not doubled again; for example, a'b is sent as 'a\'b'.
    return new StringBuilder()
        .append("select id, field, createdby.name, createddate, oldvalue, newvalue from ")
        .append(historyObjectName).append(" where ").append(parentIdName).append(" = '")
        .append(escapedRecordId).append("'").toString();
  }
}
