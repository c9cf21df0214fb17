/*
 * Holds one merged history entry: timestamp, author, change type, per-field old and new values,
 * and links to the previous and next entries. HistoryReaderJob fills the value maps, sorts records
 * with compareTo and then sets the links. getNewValue relies on those links for creation entries.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.history;

import com.raldefen.common.core.type.TypeUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class HistoryRecord implements Comparable<HistoryRecord> {
  private String createdBy = null;
  private Date createdDate = null;
  private HistoryRecordType historyType = null;
  /**
   * LinkedHashMap keeps fields in the order they were added, which for HistoryReaderJob is the
   * sorted raw-row order; adding a field again replaces its value.
   */
  private Map<String, Object> oldValues = new LinkedHashMap<>();
  private Map<String, Object> newValues = new LinkedHashMap<>();
  private HistoryRecord prevRecord = null;
  private HistoryRecord nextRecord = null;

  public HistoryRecord getNextRecord() {
    return nextRecord;
  }

  public void setNextRecord(HistoryRecord nextRecord) {
    this.nextRecord = nextRecord;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date historyDate) {
    this.createdDate = historyDate;
  }

  public HistoryRecordType getHistoryType() {
    return historyType;
  }

  public void setHistoryType(HistoryRecordType historyType) {
    this.historyType = historyType;
  }

  public Map<String, Object> getOldValues() {
    return oldValues;
  }

  public void setOldValues(Map<String, Object> values) {
    this.oldValues = values;
  }

  public HistoryRecord getPrevRecord() {
    return prevRecord;
  }

  public void setPrevRecord(HistoryRecord prevHistoryRecord) {
    this.prevRecord = prevHistoryRecord;
  }

  public Map<String, Object> getNewValues() {
    return newValues;
  }

  public void setNewValues(Map<String, Object> newValues) {
    this.newValues = newValues;
  }

  public void addNewValue(String field, Object value) {
    this.newValues.put(field, value);
  }

  public void addOldValue(String field, Object value) {
    this.oldValues.put(field, value);
  }

  @Override
  public int compareTo(HistoryRecord o) {
    // Ties are broken by the enum constant's name string, so the order is alphabetical (CREATED,
    // LOCKED, UNLOCKED, UPDATED), not declaration order; both records need a history type set.
    int result = TypeUtils.compare(createdDate, o.getCreatedDate());
    if (result == 0) {
      result = TypeUtils.compare(getHistoryType().toString(), o.getHistoryType().toString());
    }
    return result;
  }

  public String getNewValue(String field) {
    // For a creation entry with a following record, the answer is that record's old value for the
    // field, the value it held until that next change. Otherwise the answer is this record's own
    // new value, or null when the field is absent; a non-string value would fail the cast.
    if (getHistoryType() == HistoryRecordType.CREATED && nextRecord != null) {
      return nextRecord.getOldValue(field);
    } else {
      return (String) getNewValues().get(field);
    }
  }

  private String getOldValue(String field) {
    return (String) getOldValues().get(field);
  }
}
