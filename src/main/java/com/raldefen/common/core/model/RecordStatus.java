package com.raldefen.common.core.model;

/**
 * Outcome of processing one record in a data load.
 */
public enum RecordStatus {
	not_processed, inserted, updated, deleted, undeleted, purged, aborted, exported, skipped, error
}
