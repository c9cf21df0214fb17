/*
 * Discards every batch. Its init, flush and close do nothing, and its preferred batch size is
 * zero.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.dataloader.dao.model.Batch;

/**
 * Data writer which does nothing
 */
public class NopDataWriter implements DataWriter {
    @Override
    public int getPreferredBatchSize() {
        return 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public void initWriter(WriterConfig writerConfig) {
    }

    @Override
    public void write(Batch batch) {
    }
}
