/*
 * Carries the outcome of reading a record's history. Raw change rows are appended one at a time
 * through addRecordRaw, while the grouped records and field names are replaced whole by their
 * setters. All three lists start empty rather than null, so callers can iterate them even when
 * nothing was set.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.history;

import com.raldefen.renrotix.internal.common.JobResponse;
import com.raldefen.renrotix.internal.connection.model.query.QueryExecutorResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of HistoryReaderJob: the raw history rows, the records grouped from them and the names of
 * all changed fields, plus the underlying query response.
 */
public class HistoryReaderResponse extends JobResponse {
  private QueryExecutorResponse queryResponse;
  /**
   * No setter exists for this list. It only grows through addRecordRaw, and getRecordsRaw returns
   * the list itself rather than a copy.
   */
  private List<HistoryRecordRaw> recordsRaw = new ArrayList<>();
  private List<HistoryRecord> records = new ArrayList<>();
  private List<String> fields = new ArrayList<>();

  public QueryExecutorResponse getQueryResponse() {
    return queryResponse;
  }

  public void setQueryResponse(QueryExecutorResponse queryResponse) {
    this.queryResponse = queryResponse;
  }

  public List<HistoryRecordRaw> getRecordsRaw() {
    return recordsRaw;
  }

  public void addRecordRaw(HistoryRecordRaw raw) {
    recordsRaw.add(raw);
  }

  public List<HistoryRecord> getRecords() {
    return records;
  }

  public void setRecords(List<HistoryRecord> records) {
    this.records = records;
  }

  public List<String> getFields() {
    return fields;
  }

  public void setFields(List<String> fields) {
    this.fields = fields;
  }
}
