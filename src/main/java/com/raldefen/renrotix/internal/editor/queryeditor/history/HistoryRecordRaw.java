/*
 * Holds one field change from a history query and makes such rows sortable: compareTo delegates to
 * a static comparator. The id has a setter but no getter; inside this class only the comparator
 * reads it, as a tie-breaker.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.history;

import java.util.Comparator;
import java.util.Date;

/**
 * One row of a history object query: a single field change. Ordered by created date (unknown
 * dates first), then by id.
 */
public class HistoryRecordRaw implements Comparable<HistoryRecordRaw> {
  /**
   * Sorts by created date, then by id, with null before any value at both levels. For example, an
   * undated row precedes a dated one. Two rows with the same date order by id as strings, so "a10"
   * precedes "a9".
   */
  private static final Comparator<HistoryRecordRaw> ORDER = Comparator
      .comparing(HistoryRecordRaw::getCreatedDate, Comparator.nullsFirst(Comparator.naturalOrder()))
      .thenComparing(raw -> raw.id, Comparator.nullsFirst(Comparator.naturalOrder()));

  private String id;
  private String field;
  private String oldValue;
  private String newValue;
  private String createdBy;
  private Date createdDate;

  public void setId(String id) {
    this.id = id;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getOldValue() {
    return oldValue;
  }

  public void setOldValue(String oldValue) {
    this.oldValue = oldValue;
  }

  public String getNewValue() {
    return newValue;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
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

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  @Override
  public int compareTo(HistoryRecordRaw other) {
    return ORDER.compare(this, other);
  }
}
