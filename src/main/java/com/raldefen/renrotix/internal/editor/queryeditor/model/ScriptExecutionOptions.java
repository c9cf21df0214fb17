/*
 * Holds the mutable set of options for running a script from the query editor, serializable
 * through JsonSerializable. Every setter returns this, so callers can chain calls such as new
 * ScriptExecutionOptions().setUseBulkApi(true).setThreads(3). No setter validates its input or
 * checks one option against another. Any combination of flags can be stored, and the meaning of
 * each option is left to the code that reads it.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.time.ZonedDateTime;

public class ScriptExecutionOptions implements JsonSerializable {

  private boolean executeDirect;
  private boolean skipVariables;
  /**
   * Stored exactly as given; null is accepted and is the default.
   */
  private String editorInstanceId;
  private boolean soqlExplain;
  private boolean continueWithDml;

  private boolean useToolingApi;
  private boolean useBulkApi;
  private boolean includeDeletedRecords;
  private boolean splitRanges;
  /**
   * Range bounds are kept as strings with defaults "1" and "0"; this class neither parses nor
   * compares them.
   */
  private String splitRangeFrom = "1";
  /**
   * Time bounds default to null and are independent of the string bounds; nothing here keeps the
   * two forms consistent.
   */
  private ZonedDateTime splitRangeFromTime;
  private String splitRangeTo = "0";
  private ZonedDateTime splitRangeToTime;
  /**
   * Defaults to 7; any int, including zero or a negative value, can be set.
   */
  private int splitRangeDays = 7;
  /**
   * Defaults to the field name LastModifiedDate and can be replaced with any string, including
   * null.
   */
  private String splitRangeField = "LastModifiedDate";
  /**
   * Defaults to 5 and has no bounds check, so zero or negative counts are stored as given.
   */
  private int threads = 5;
  private boolean bulkApiPkChunking;

  private boolean rawOutput;

  public boolean isSplitRanges() {
    return splitRanges;
  }

  public ScriptExecutionOptions setSplitRanges(boolean splitRanges) {
    this.splitRanges = splitRanges;
    return this;
  }

  public ZonedDateTime getSplitRangeFromTime() {
    return splitRangeFromTime;
  }

  public ScriptExecutionOptions setSplitRangeFromTime(ZonedDateTime splitRangeFromTime) {
    this.splitRangeFromTime = splitRangeFromTime;
    return this;
  }

  public ZonedDateTime getSplitRangeToTime() {
    return splitRangeToTime;
  }

  public ScriptExecutionOptions setSplitRangeToTime(ZonedDateTime splitRangeToTime) {
    this.splitRangeToTime = splitRangeToTime;
    return this;
  }

  public int getSplitRangeDays() {
    return splitRangeDays;
  }

  /**
   * Stores the value unchecked, so callers must guard against a zero or negative day count.
   */
  public ScriptExecutionOptions setSplitRangeDays(int splitRangeDays) {
    this.splitRangeDays = splitRangeDays;
    return this;
  }

  public boolean isSkipVariables() {
    return skipVariables;
  }

  public ScriptExecutionOptions setSkipVariables(boolean skipVariables) {
    this.skipVariables = skipVariables;
    return this;
  }

  public String getEditorInstanceId() {
    return editorInstanceId;
  }

  public ScriptExecutionOptions setEditorInstanceId(String editorId) {
    this.editorInstanceId = editorId;
    return this;
  }

  public boolean isExecuteDirect() {
    return executeDirect;
  }

  public ScriptExecutionOptions setExecuteDirect(boolean executeDirect) {
    this.executeDirect = executeDirect;
    return this;
  }

  public boolean isSoqlExplain() {
    return soqlExplain;
  }

  public ScriptExecutionOptions setSoqlExplain(boolean soqlExplain) {
    this.soqlExplain = soqlExplain;
    return this;
  }

  public boolean isContinueWithDml() {
    return continueWithDml;
  }

  public ScriptExecutionOptions setContinueWithDml(boolean continueWithDml) {
    this.continueWithDml = continueWithDml;
    return this;
  }

  public boolean isUseToolingApi() {
    return useToolingApi;
  }

  /**
   * The parameter is named differently from the field, but the value is stored unchanged in
   * useToolingApi.
   */
  public ScriptExecutionOptions setUseToolingApi(boolean forceUseToolingApi) {
    this.useToolingApi = forceUseToolingApi;
    return this;
  }

  public boolean isIncludeDeletedRecords() {
    return includeDeletedRecords;
  }

  public ScriptExecutionOptions setIncludeDeletedRecords(boolean includeDeletedRecords) {
    this.includeDeletedRecords = includeDeletedRecords;
    return this;
  }

  public String getSplitRangeField() {
    return splitRangeField;
  }

  public ScriptExecutionOptions setSplitRangeField(String splitRangeField) {
    this.splitRangeField = splitRangeField;
    return this;
  }

  public int getThreads() {
    return threads;
  }

  /**
   * Stores the thread count unchecked; any limit must be enforced by the code that reads it.
   */
  public ScriptExecutionOptions setThreads(int threads) {
    this.threads = threads;
    return this;
  }

  public String getSplitRangeFrom() {
    return splitRangeFrom;
  }

  /**
   * Replaces the string default "1"; the value is not trimmed, parsed or compared with
   * splitRangeTo.
   */
  public ScriptExecutionOptions setSplitRangeFrom(String splitRangeFrom) {
    this.splitRangeFrom = splitRangeFrom;
    return this;
  }

  public String getSplitRangeTo() {
    return splitRangeTo;
  }

  /**
   * Replaces the string default "0"; the value is stored unchanged.
   */
  public ScriptExecutionOptions setSplitRangeTo(String splitRangeTo) {
    this.splitRangeTo = splitRangeTo;
    return this;
  }

  public boolean isUseBulkApi() {
    return useBulkApi;
  }

  public ScriptExecutionOptions setUseBulkApi(boolean executeViaBulkApi) {
    this.useBulkApi = executeViaBulkApi;
    return this;
  }

  public boolean isBulkApiPkChunking() {
    return bulkApiPkChunking;
  }

  /**
   * Independent of useBulkApi: setting this flag does not enable bulk execution, and clearing
   * useBulkApi leaves it set.
   */
  public ScriptExecutionOptions setBulkApiPkChunking(boolean bulkApiPkChunking) {
    this.bulkApiPkChunking = bulkApiPkChunking;
    return this;
  }

  public boolean isRawOutput() {
    return rawOutput;
  }

  /**
   * Like every other setter, it returns this so the call can be chained.
   */
  public ScriptExecutionOptions setRawOutput(boolean rawOutput) {
    this.rawOutput = rawOutput;
    return this;
  }
}
