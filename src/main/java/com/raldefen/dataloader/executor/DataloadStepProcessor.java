/*
 * Drives the record loop of one step. It reads batches until the reader returns an empty or null
 * batch or the run is cancelled, copies stored result fields into each record and applies the
 * mapping transform. It then either splits each batch into writer-sized pieces and queues them to
 * a single background write thread, or, when there is no writer, records status directly. Failures
 * on the write thread are collected and rethrown on the reading thread at the next loop turn or
 * after the queue drains. At the end, a bulk writer's own status records replace the per-batch
 * stats. process creates the executor that close shuts down.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.dao.BulkStatusProvider;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.DataTransformer;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.StatusWriter;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.lookup.LookupDataset;
import com.raldefen.dataloader.utils.DataloaderUtils;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloadStepProcessor implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(DataloadStepProcessor.class);

    protected final DataReader reader;

    protected final DataWriter writer;

    protected final DataTransformer transformer;

    protected ThreadPoolExecutor executor;

    protected DataloadMapping mapping;

    protected RunMonitor monitor;

    protected DataloadStep step;

    protected ProcessingStats stats;

    protected StatusWriter statusWriter;

    protected Dataload dataload;

    protected LookupDataset lookupDataset;
    
    /**
     * The write thread adds to this list and the processing thread reads it, hence the
     * synchronized list; only the first entry is ever rethrown.
     */
    private List<SystemException> executorExceptions = Collections.synchronizedList(new ArrayList<>());

    /**
     * This is the bound of the write queue. Together with the batch being written, up to 51 write
     * batches can be in flight, which limits how far reading runs ahead of writing.
     */
    private int numberOfPendingWriteBatches = 50;

    /**
     * Milliseconds between capacity checks while the write queue is full.
     */
    private int writeBatchQueueAvailabilityWaitInterval = 500;

    public DataloadStepProcessor(RunMonitor minitor, Dataload dataload, DataloadStep step, DataReader reader,
                                 DataWriter writer, DataTransformer transformer, StatusWriter statusWriter, DataloadMapping mapping,
                                 LookupDataset lookupDataset) {
        this.dataload = dataload;
        this.step = step;
        this.reader = reader;
        this.writer = writer;
        this.transformer = transformer;
        this.statusWriter = statusWriter;
        this.mapping = mapping;
        this.lookupDataset = lookupDataset;
        // stats is the step's own ProcessingStats, so every update made here shows on the step.
        this.stats = this.step.getStats();
        this.monitor = minitor;
    }

    public void process() {
        initExecutor();
        int batchCounter = 0;
        int totalRecords = reader.getTotalRecords();
        step.getStats().setTotal(totalRecords);
        logger.info("Step source returned " + totalRecords + " total records. " + "Starting the processing.");
        if (writer != null) {
            logger.info("Read batch size is " + reader.getPreferredBatchSize() + " and write batch size is "
                    + writer.getPreferredBatchSize());
        } else {
            logger.info("Read batch size is " + reader.getPreferredBatchSize());
        }
        monitor.setTask("Processing the Records");
        try {
            if (writer != null) {
                // The writer reports progress on its own sub-batches through this callback.
                // updateBatchWriteStatus then skips stats unless the writer updates at batch
                // level, so records are not counted twice.
                writer.setStatusUpdateCallback(d -> updateSubBatchWriteStatus(d, false));
            }

            while (!monitor.isCanceled()) {
            	// A write failure on the background thread is noticed here, before the next read,
            	// not at the moment it happens.
            	if(!executorExceptions.isEmpty()) {
            		throw executorExceptions.get(0);
            	}
                long startTime = System.currentTimeMillis();
                Batch batch = reader.read(reader.getPreferredBatchSize(), monitor);
                if (batch == null || batch.isEmpty()) {
                    logger.debug("Reader returned empty batch. So concluding the processing of step");
                    break;
                }
                logger.debug("Reading batch of " + batch.size() + " records took "
                        + (System.currentTimeMillis() - startTime) + "ms");

                // Result fields are copied before the transform, so status and processed time come
                // from the record as it was read.
                copyResultFields(batch);
                if (mapping != null && transformer != null) {
                    batch = transformer.transform(batch, mapping);
                }
                // Batch numbers start at 1 and count read batches, not write sub-batches.
                batchCounter++;
                batch.setBatchNum(batchCounter);

                if (writer != null) {
                    // For example, a read batch of 1050 records with a writer batch size of 200
                    // gives six sub-batches, iterations 0 to 5, with the last holding 50. All six
                    // share the read batch's number and field list.
                    List<List<Record>> iterations = Lists.partition(batch.getRecords(), writer.getPreferredBatchSize());
                    for (int i = 0; i < iterations.size(); i++) {
                        Batch writerBatch = new Batch();
                        writerBatch.setBatchNum(batch.getBatchNum());
                        writerBatch.setIteration(i);
                        writerBatch.setRecords(iterations.get(i));
                        writerBatch.setFields(batch.getFields());
                        submitBatchForExecution(writerBatch);
                    }
                } else {
                    // Without a writer, the read batch goes straight to status and stats on this
                    // thread.
                    updateBatchWriteStatus(batch, false);
                }

                logger.debug("Processed batch# " + batch.getBatchNum() + " consisting of " + batch.getTotalCount()
                        + " records with " + batch.getSuccessCount() + " valid records and " + batch.getErrorCount()
                        + " error records");
            }
            // shutdown lets every queued batch finish before the final check, so an error from the
            // last batches is still rethrown.
            waitForWritersToCompleted();
            if(!executorExceptions.isEmpty()) {
        		throw executorExceptions.get(0);
        	}    
        } finally {
        	// On the exception path this lets queued writes finish before flush and finish. On the
        	// normal path the executor has already terminated, so awaitTermination returns at
        	// once.
        	waitForWritersToCompleted();
        	if(writer != null) {
        		writer.flush();
        	}
            stats.setTotal(reader.getTotalRecords());
            reader.finish();
            if (writer != null) {
                writer.finish();
                //The status coming into processor has No results and once write completed, the result will have errors
                //this information is available only on writer and not reader. 
                if (writer != null && writer instanceof BulkStatusProvider) {
                    // After finish, the writer's status records become the step's result. They go
                    // to the status writer, and stats are reset and recounted from them, with the
                    // total set to their count.
                    Batch statusRecords = new Batch(((BulkStatusProvider)writer).getStatusRecords());
                    if (statusRecords != null && !statusRecords.isEmpty()) {
                        if (statusWriter != null) {
                            statusWriter.write(statusRecords);
                        }
                        //now update the stats object
                        stats.reset();
                        stats.setTotal(statusRecords.size());
                        DataloaderUtils.updateStats(stats, statusRecords, true);
                    }
                }
            }
        }
    }

    /**
     * The status is taken from renrotix_status only if the record has none; a value that is not a
     * RecordStatus is ignored. processedAt is always overwritten from renrotix_processed_at.
     */
    private void copyResultFields(Batch batch) {
        // fetch status and processed time from the result fields of the record
        for (Record rec : batch.getRecords()) {
            try {
                // RecordStatus.valueOf throws for a name that is not in the enum, and the catch
                // below leaves the status unset.
                String status = rec.getString("renrotix_status");
                if (rec.getStatus() == null && status != null) {
                    rec.setStatus(RecordStatus.valueOf(status));
                }
            } catch (Exception ignore) {
            }
            rec.setProcessedAt(TypeUtils.toDateTime(rec.getString("renrotix_processed_at")));
        }
    }

    protected void initExecutor() {
        // One core thread and one max thread keep writes sequential and in submission order.
        // AbortPolicy rejects a submit on a full queue, which is why callers wait for capacity
        // first.
        executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(numberOfPendingWriteBatches),
                new ThreadFactoryBuilder().setNameFormat("datawriter-step" + step.getIndex() + "-thread%d").build(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    protected void submitBatchForExecution(Batch batch) {
        // Within this class only the processing thread submits and the write thread only takes
        // batches off the queue, so the capacity seen here can only grow before submit.
        waitForWriteQueueCapacity();
        executor.submit(() -> {
        	try {
        		writeBatch(batch);
        	}catch(Exception e) {
        		logger.error("Exception while writing the batch with "+batch.size()+" records", e);
        		// Other exceptions are wrapped so the list holds one type and the message carries
        		// the batch size.
        		if(e instanceof SystemException) {
        			executorExceptions.add((SystemException)e);
        		}else {
        			executorExceptions.add(new SystemException("Exception while writing the batch with "+batch.size()+" records. "+e.toString(), e));
        		}
        		
        	}
        });
    }

    private void waitForWriteQueueCapacity() {
        // There is no time limit, so this keeps waiting as long as the write thread does not take
        // batches from the queue.
        while (getWriterQueueCapacity() <= 0) {
            Dtils.sleepMs(writeBatchQueueAvailabilityWaitInterval);
        }
    }

    protected int getWriterQueueCapacity() {
        return executor.getQueue().remainingCapacity();
    }

    protected void waitForWritersToCompleted() {
        // shutdown accepts no new batches but still runs the queued ones; the wait lasts up to 24
        // hours.
        executor.shutdown();
        Dtils.runQuietly(() -> executor.awaitTermination(24, TimeUnit.HOURS));
    }

    protected void writeBatch(Batch batch) {
        // After a cancellation, queued batches return without writing, so draining the queue does
        // not write them.
        if (monitor.isCanceled()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        writer.write(batch);
        logger.info("");
        logger.info("Writing batch# " + batch.getBatchNum() + ", iteration# " + batch.getIteration() + " with "
                + batch.size() + " records took " + (System.currentTimeMillis() - startTime) + "ms");
        // This runs on the write thread, after the batch is written.
        updateBatchWriteStatus(batch, false);
    }

    protected void updateBatchWriteStatus(Batch batch, boolean forceLog) {
        // The percent shown is read before this batch's counts are added, so it lags by one batch.
        monitor.setTask("Processing Records (" + stats.getPercentCompleted() + " completed)");
        if (writer == null || writer.isUpdateStatusAtBatchLevel()) {
            stats.setTotal(reader.getTotalRecords());
            DataloaderUtils.updateStats(stats, batch, forceLog);
            monitor.setDataload(dataload);
        }
        // Per-batch status rows are written whether or not stats were updated above.
        if (statusWriter != null && statusWriter.isBatchStatusEnabled()) {
            statusWriter.write(batch);
        }
    }


    /**
     * Callback target for the writer's sub-batch progress. Unlike updateBatchWriteStatus, it
     * always updates stats, and it runs on whatever thread the writer calls it from.
     */
    protected void updateSubBatchWriteStatus(Batch batch, boolean forceLog) {
        monitor.setTask("Processing Records (" + stats.getPercentCompleted() + " completed)");
        stats.setTotal(reader.getTotalRecords());
        DataloaderUtils.updateStats(stats, batch, forceLog);
        monitor.setDataload(dataload);
    }

    @Override
    public void close() throws Exception {
        try {
            // shutdownNow interrupts a write still running and drops queued batches. Any exception
            // here is ignored, including one from an executor that was never created because
            // process did not run.
            executor.shutdownNow();
        } catch (Exception ignore) {
        }
    }
}
