/*
 * Lists the kinds of history entry HistoryReaderJob derives from a row's Field value.
 */
package com.raldefen.renrotix.internal.editor.queryeditor.history;

public enum HistoryRecordType {
  CREATED, UPDATED, LOCKED, UNLOCKED;
}
