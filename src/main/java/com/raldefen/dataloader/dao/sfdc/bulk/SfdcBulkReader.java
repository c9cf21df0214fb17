/*
 * Turns the results of a Salesforce Bulk API job into records that are read in batches.
 * executeQuery either submits the SOQL as a new single-batch job or, for export_bulk_results, uses
 * the job whose id was given to the constructor. It then waits for that job and keeps its list of
 * batches. read walks a three-level cursor (batches of the job, result ids within a batch, CSV
 * rows within one result stream) and pulls one row at a time until the requested count is reached
 * or the job is exhausted. getFields depends on the operation captured in executeQuery, so
 * executeQuery must run first.
 */
package com.raldefen.dataloader.dao.sfdc.bulk;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.csv.TextFileReader;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcBaseReader;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.dataloader.utils.DataloadException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcBulkReader extends SfdcBaseReader {

    /**
     * Placeholder result id for non-query jobs: each of their batches has one result stream,
     * fetched by job and batch id alone, and getResultCsvReader switches on this value.
     */
    private static final String DUMMY_RESULT_ID = "DUMMY";
    private static final Logger logger = LoggerFactory.getLogger(SfdcBulkReader.class);
    /**
     * Columns of a non-query batch result; getFields returns them whenever the job's operation is
     * neither query nor queryAll.
     */
    public static final List<Field> BULK_IMPORT_RESULT_FIELDS = Dtils.listOf(
            new Field("Id", FieldType.string),
            new Field("Success", FieldType.boolean_),
            new Field("Created", FieldType.boolean_),
            new Field("Error", FieldType.string)
    );

    /**
     * read clamps the requested size into [100, 50000], so read(10) still gathers up to 100
     * records; getPreferredBatchSize returns the upper bound.
     */
    private static final int MIN_BATCH_SIZE = 100;
    private static final int MAX_BATCH_SIZE = 50000;

    private BulkApiHandler bulkHandler;
    private OperationEnum bulkOperation;

    /**
     * Filled by executeQuery; nextBatchToBeProcessed is the index of the next batch, and after it
     * is incremented it equals the 1-based number of the current batch, which the log messages
     * print.
     */
    private List<BatchInfo> batches;
    private BatchInfo currentBatch;
    private int nextBatchToBeProcessed = 0;

    /**
     * Result ids of the current batch and the index of the next one to open.
     */
    private List<String> resultIds;
    private int nextResultToBeProcessed = 0;

    /**
     * A null reader means no result stream is open, which isAtEndOfResult treats as the end of the
     * current result.
     */
    private TextFileReader csvReader;
    private RunMonitor monitor;
    private DataloadType dataloadType;

    public SfdcBulkReader(RunMonitor monitor, SfdcStepSource stepSource, DataloadType dataloadType,
                          String bulkJobId) {
        super(stepSource, dataloadType);

        this.monitor = monitor;
        this.dataloadType = dataloadType;
        // The handler is always built for export with the inherited soql; the given dataloadType
        // only decides in executeQuery whether a new job is submitted.
        bulkHandler = new BulkApiHandler(monitor, stepSource, DataloadType.export, bulkJobId, soql);

        logger.info("Initializing the SfdcBulkDataReader for exporting with pkchunking=" 
        					+ stepSource.getBoolean("bulk_api_pk_chunking_enabled"));
    }

    @Override
    protected int executeQuery() {
        try {
            // For export_bulk_results no job or batch is created; the method only waits on the job
            // identified at construction.
            if(dataloadType != DataloadType.export_bulk_results) {
                logger.info("Executing the bulk soql [" + soql + "]");
                bulkHandler.createJob();
                // The whole query goes in as one batch, and the job is closed straight after, so
                // no further batches can be added.
                bulkHandler.createBatch(false, new ByteArrayInputStream(soql.getBytes(StandardCharsets.UTF_8)));
                bulkHandler.closeJob();
            }

            bulkOperation = bulkHandler.getJob().getOperation();
            stepSource.setBulkJobId(bulkHandler.getJob().getId());
            bulkHandler.awaitJobCompletion();

            if(bulkHandler.getJob().getState() == JobStateEnum.Failed) {
                throw new BusinessException("Bulk export filed: ");
            }

            // read iterates this snapshot in order, and batches that did not complete are skipped
            // later in initNextBatch.
            batches = Arrays.asList(bulkHandler.getBatches().getBatchInfo());

            List<String> messages = batches.stream().map(b -> b.getStateMessage())
                 .filter(msg -> Objects.nonNull(msg)).collect(Collectors.toList());

            // The export fails only when every batch has a state message, e.g. 2 messages over 3
            // batches pass; an empty batch list also matches (0 == 0) and throws.
            if(messages.size() == batches.size()) {
                throw new BusinessException("Bulk export failed: " + messages);
            }

            return bulkHandler.getJob().getNumberRecordsProcessed();
        } catch (Exception e) {
            // Every failure, including the BusinessExceptions above, is rewrapped with its message
            // appended.
            throw new SystemException("Error while executing query using bulk api " + e.getMessage(), e);
        }
    }

    @Override
    public List<Field> getFields() {
        // bulkOperation stays null until executeQuery runs, so an earlier call returns the result
        // fields.
        if(bulkOperation == OperationEnum.query || bulkOperation == OperationEnum.queryAll) {
            return super.getFields();
        } else {
            return BULK_IMPORT_RESULT_FIELDS;
        }
    }

    @Override
    public Batch read(int batchSize, RunMonitor monitor) {
        batchSize = Dtils.ensureInRange(MIN_BATCH_SIZE, MAX_BATCH_SIZE, batchSize);

        Batch batch = new Batch();

        try {
            // Each pass either advances the cursor or takes one row: with no open stream it opens
            // the next result, or moves to the next batch when the results are used up, or stops
            // at the end of the job.
            while(batch.size() < batchSize) {
                if (isAtEndOfResult()) {
                    if (isAtEndOfBatch()) {
                        if (isAtEndOfJob()) {
                            break;
                        }

                        initNextBatch();
                        // Re-checks from the top, because initNextBatch may reach the end of the
                        // job and leave resultIds empty.
                        continue;
                    }

                    initNextResult();
                }

                // Read mode, one record at a time
                final Batch tempBatch = csvReader.read(1, monitor);

                if(!tempBatch.isEmpty()) {
                    batch.add(tempBatch.getRecords().get(0));
                } else {
                    // Dropping the reader marks this result stream as exhausted, so the next pass
                    // opens the next result.
                    csvReader.close();
                    csvReader = null;
                }
            }

            return batch;
        } catch (DataloadException de) {
            throw de;
        } catch (Exception e) {
            throw SysEx.handle(e);
        }
    }

    /**
     * Callers only reach this after isAtEndOfBatch returned false, so the index is within
     * resultIds.
     */
    private void initNextResult() {
        logger.debug("Initializing Result [" +  (nextResultToBeProcessed + 1) + " of " + resultIds.size() + "] of Batch ["
                + nextBatchToBeProcessed + " of " + batches.size() + "]");

        csvReader = getResultCsvReader(resultIds.get(nextResultToBeProcessed));
        nextResultToBeProcessed++;

        logger.debug("Initialized Result [" +  (nextResultToBeProcessed) + " of " + resultIds.size() + "] of Batch ["
                + nextBatchToBeProcessed + " of " + batches.size() + "] Records");
    }

    /**
     * Resets the result cursor, then advances past batches that are not Completed and past query
     * batches with no result ids, stopping at the first usable batch. If none remain, resultIds
     * stays empty and the batch index sits at the end, so read stops on its next check.
     */
    private void initNextBatch() {
        resultIds = new ArrayList<>();
        nextResultToBeProcessed = 0;

        while (!isAtEndOfJob()) {
            logger.debug("Initializing Batch ["
                    + (nextBatchToBeProcessed + 1) + " of " + batches.size() + "] to be read");

            currentBatch = batches.get(nextBatchToBeProcessed);
            nextBatchToBeProcessed++;

            if (currentBatch.getState() != BatchStateEnum.Completed) {
                logger.debug("Batch [" + nextBatchToBeProcessed + " of "
                        + batches.size() + "] is not in complete state so skipping");
                continue;
            }

            if (bulkOperation == OperationEnum.query || bulkOperation == OperationEnum.queryAll) {
                resultIds = bulkHandler.getResultIds(currentBatch.getId());
                if (resultIds.isEmpty()) {
                    continue;
                }
            } else {
                // For non query based jobs, just one result with dummy id
                resultIds.add(DUMMY_RESULT_ID);
            }

            logger.debug("Initialized Batch [" + (nextBatchToBeProcessed) + " of "
                    + batches.size() + "] with [" + resultIds.size() + "] Results");
            break;
        }
    }

    /**
     * Opens the result stream of currentBatch and wraps it in a CSV reader with a default
     * ReaderConfig.
     */
    private TextFileReader getResultCsvReader(String resultId) {
        InputStream resultStream = null;

        if(resultId.equals(DUMMY_RESULT_ID)) {
            resultStream = bulkHandler.getBulkConn().getBatchResultStream(currentBatch.getJobId(), currentBatch.getId());
        } else {
            resultStream = bulkHandler.getBulkConn().getQueryResultStream(currentBatch.getJobId(),
                    currentBatch.getId(), resultId);
        }

        TextFileReader reader = new TextFileReader(resultStream);
        reader.initReader(new ReaderConfig());
        return reader;
    }

    private void dumpResultStream(String resultId) {
        try {
            String file = "bulk_results_stream.csv";
            logger.info("Dumping result stream to " + file);

            IOUtils.copy(
                    bulkHandler.getBulkConn().getQueryResultStream(currentBatch.getJobId(),
                            currentBatch.getId(), resultId), new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void check() {
    }

    /**
     * Releases only the result stream that is currently open, if any.
     */
    @Override
    public void close() {
        if (csvReader != null) {
            csvReader.close();
            csvReader = null;
        }
    }

    @Override
    public int getPreferredBatchSize() {
        return MAX_BATCH_SIZE;
    }

    private boolean isAtEndOfResult() {
        if(csvReader == null) {
            return true;
        }

        return false;
    }

    private boolean isAtEndOfBatch() {
        if (resultIds == null || resultIds.isEmpty() || nextResultToBeProcessed >= resultIds.size()) {
            return true;
        }
        return false;
    }

    /**
     * Needs batches to be set, which happens in executeQuery.
     */
    private boolean isAtEndOfJob() {
        if (nextBatchToBeProcessed >= batches.size()) {
            return true;
        }
        return false;
    }
}
