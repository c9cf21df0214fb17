package com.raldefen.dataloader.dao.sfdc.batch;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.dao.sfdc.SfdcConnection;
import com.raldefen.dataloader.dao.sfdc.model.SfdcSoqlResult;
import com.raldefen.dataloader.utils.DataloadException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prefetches query pages on a single background thread into a bounded queue; close stops that
 * thread.
 */
public class SfdcBatchBufferedReader implements AutoCloseable{

    private static final Logger logger = LoggerFactory.getLogger(SfdcBatchBufferedReader.class);

    private SfdcConnection conn;
    private SfdcSoqlResult prevResult;
    /**
     * The capacity of 10,000 bounds memory: put blocks the fetcher until the consumer drains
     * records.
     */
    private BlockingQueue<Record> results = new ArrayBlockingQueue<>(10_000);
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private int totalSize = -1;
    private volatile Throwable error;
    private volatile boolean done;

    public SfdcBatchBufferedReader(SfdcConnection conn, String soql, boolean queryAll) {
        this.conn = conn;
        // The first page is fetched on the caller's thread, so query errors surface from the
        // constructor and the total count is known at once.
        SfdcSoqlResult result = queryAll ? conn.queryAll(soql) :  conn.query(soql);

        totalSize = result.getTotalCount();
        add(result);

        executor.submit(() -> {
            fetchBatches();
        });

    }

    private void fetchBatches() {
        try {
            while (!prevResult.isDone()) {
                add(conn.queryMore(prevResult.getQueryLocator()));
            }
        } catch (Exception e) {
            // The failure is stored for the consumer, which rethrows it on its next getNextRecord
            // call. The empty record wakes a consumer waiting on the queue; it is never returned.
            error = e;
            results.offer(new Record());
        }
    }

    private void add(SfdcSoqlResult result) {
        this.prevResult = result;
        result.getRecords().forEach(record -> {
            try {
                results.put(record);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Mark done only once all records of the last batch are queued
        this.done = result.isDone();
    }

    public Record getNextRecord() {

        if(error != null) {
            if(error instanceof DataloadException)
                throw (DataloadException)error;
            else
                throw new SystemException(error);
        }

        // End of data is reported only after the final page has been fully queued and then
        // drained. done is read first, as it is set only once the final page is queued.
        if(done && results.isEmpty())
            return null;

        try {
            // Waits up to an hour for the next record and returns null on timeout. A fetch error
            // ends the wait and is rethrown.
            Record record = results.poll(1, TimeUnit.HOURS);
            return error != null ? getNextRecord() : record;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public int getTotalSize() {
        return totalSize;
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
