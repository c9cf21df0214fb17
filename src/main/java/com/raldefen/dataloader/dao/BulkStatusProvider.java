package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Record;

import java.util.List;

/**
 * Provides the status records, which can be read at any time.
 */
public interface BulkStatusProvider {
    /**
     * Implementations may return the current status records at any point during a run.
     */
    List<Record> getStatusRecords();
}
