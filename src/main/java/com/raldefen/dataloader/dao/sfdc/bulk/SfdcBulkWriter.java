/*
 * Loads records into Salesforce through the Bulk API. write serializes each accepted record as CSV
 * into an in-memory buffer and submits the buffer as a batch once a byte or record limit is
 * reached; flush submits what remains. finish closes the job, waits for it, downloads its results
 * through an SfdcBulkReader into a temp file, and copies each result row onto the status record of
 * the matching input record. The job is created only on the first submit, so when nothing is sent
 * finish reads no results.
 */
package com.raldefen.dataloader.dao.sfdc.bulk;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.dao.BulkStatusProvider;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.csv.TextFileReader;
import com.raldefen.dataloader.dao.csv.TextFileWriter;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcBaseWriter;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.InMemoryRunStatusHandler;
import com.raldefen.dataloader.executor.RunMonitor;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcBulkWriter extends SfdcBaseWriter implements BulkStatusProvider {
    private static final Logger logger = LoggerFactory.getLogger(SfdcBulkWriter.class);

    /**
     * write submits when either limit is reached; the check runs after a record is appended, so a
     * batch can pass the byte limit by one record.
     */
    private static final int MAX_RECORDS_PER_BATCH = 10000;
    private static final int MAX_BYTES_PER_BATCH = 9990000;

    private BulkApiHandler bulkHandler;
    private ByteArrayOutputStream batchOutputStream;
    private TextFileWriter batchCsvWriter;

    /**
     * statusRecords gets exactly one entry per input record, in input order. batchRecords keeps
     * only the entries sent to the service, in submission order. batchRecordStatuses groups those
     * entries by batch id, with the key "" holding the batch still being filled.
     */
    private List<Record> statusRecords = new ArrayList<>();
    private List<Record> batchRecords = new ArrayList<>();
    private Multimap<String, Record> batchRecordStatuses = HashMultimap.create();

    private RunMonitor monitor;
    private boolean deleteOperation;
    private int batchesSubmitted = 0;
    private boolean jobCreated;

    public SfdcBulkWriter(RunMonitor monitor, SfdcStepSource stepSource, DataloadType dataloadType) {
        super(stepSource, dataloadType);

        this.monitor = monitor;
        // Passes the step source's stored bulk job id to the handler.
        bulkHandler = new BulkApiHandler(monitor, stepSource, dataloadType, stepSource.getBulk_job_id(), null);
    }

    @Override
    public void initWriter(WriterConfig config) {
        super.initWriter(config);

        // Delete operations send only the Id column, and the configured fields must include id
        // (case-insensitive) before they are replaced.
        deleteOperation = isDeleteBasedOperation();

        if(deleteOperation){
            if(!Dtils.containsIgnoreCase(config.getFields(), fld -> fld.getName(),"id")) {
                throw new BusinessException("For delete based operation, Id field must be specified");
            }

            writerConfig.setFields(Dtils.listOf(new Field("Id", FieldType.string)));
        }

        validateAndNormalizeFields(stepSource.getSobject(), writerConfig.getFields());
    }

    private boolean isDeleteBasedOperation() {
        return dataloadType.isDelete() || dataloadType.isDeleteHard() || dataloadType.isDmlDeleteType();
    }

    /**
     * Decides whether a record carrying a status from an earlier run is sent again. A null status
     * means yes and skipped means no; otherwise it is yes when the status differs from what this
     * operation produces. For example, an update record already marked updated is not sent, while
     * one marked inserted is. An insert is resent only when its id is blank.
     */
    private boolean isProcessRecord(Record rec, DataloadType dataloadType) {
        if(rec.getStatus() == null) {
            return true;
        }

        if(rec.getStatus() == RecordStatus.skipped) {
            return false;
        }

        if((dataloadType.isInsert() || dataloadType.isUpsert()) && Dtils.isBlank(rec.getId())) {
            return true;
        }

        if(dataloadType.isUpdate() && rec.getStatus() != RecordStatus.updated) {
            return true;
        }

        if((dataloadType.isDelete() || dataloadType.isDeleteHard()) && rec.getStatus() != RecordStatus.deleted) {
            return true;
        }

        if(dataloadType.isUpsert() &&
                (rec.getStatus() != RecordStatus.inserted && rec.getStatus() != RecordStatus.updated)) {
            return true;
        }

        if(dataloadType.isUndelete() && rec.getStatus() != RecordStatus.undeleted) {
            return true;
        }

        if(dataloadType.isPurge() && rec.getStatus() != RecordStatus.purged) {
            return true;
        }

        return false;
    }

    @Override
    public void write(Batch batch) {
        processLookups(batch);

        List<Record> records = batch.getRecords();

        for(Record record : records) {
            // Each branch below adds exactly one status record, which keeps statusRecords aligned
            // with the input; errored, unprocessed or unwritable records are never sent.
            if(record.isErrored()) {
                statusRecords.add(new Record().setErrors(record.getErrors()));
                continue;
            }

            if(stepSource.isIgnoreProcessedRecords()) {
                if(!isProcessRecord(record, dataloadType)) {
                    statusRecords.add(new Record().setStatus(RecordStatus.not_processed));
                    continue;
                }
            }

            // A fresh buffer and CSV writer are opened for each batch, because submitBatch closes
            // and drops them.
            if(batchOutputStream == null) {
                batchOutputStream = new ByteArrayOutputStream();
                batchCsvWriter = new TextFileWriter(batchOutputStream);
                batchCsvWriter.initWriter(writerConfig);
            }

            try {
                batchCsvWriter.write(record);
            } catch(Exception e) {
                record.addError(e.toString());
                statusRecords.add(new Record().setErrors(record.getErrors()));
                continue;
            }

            Record statusRecord = new Record();
            statusRecords.add(statusRecord);
            batchRecords.add(statusRecord);

            // The "" key collects the status records of the batch being filled until submitBatch
            // moves them under the real batch id.
            batchRecordStatuses.put("", statusRecord);

            // For example, with write_batch_size 500 the 500th pending record triggers a submit,
            // unless the buffer reached MAX_BYTES_PER_BATCH first.
            if(batchOutputStream.size() < MAX_BYTES_PER_BATCH
                    && batchRecordStatuses.get("").size() < getPreferredBatchSize()) {
                continue;
            }

            submitBatch();
        }
    }

    @Override
    public void flush() {
        // Submits the partially filled batch, if any, so it is sent before finish closes the job.
        if(batchOutputStream != null && batchOutputStream.size() > 0) {
            submitBatch();
        }
    }

    /**
     * For bulk operation, finish means close the job, read the results and populate into status records
     */
    @Override
    public void finish() {
        logger.debug("Closing the bulk job");

        if(jobCreated) {
            bulkHandler.closeJob();
            bulkHandler.awaitJobCompletion();
        }

        // On cancel the job has already been closed and waited on, but results are not read, so
        // the status records keep no status.
        if(monitor.isCanceled()) return;

        if(jobCreated) {
            File resultsFile = readResultsIntoTempFile();
            populateResultIntoStatusRecords(resultsFile);
        }
    }

    private void populateResultIntoStatusRecords(File resultsFile) {
        // A batch that did not complete gives no result rows, so its records are taken out of the
        // positional match below and marked with the batch's state.
        for (BatchInfo batchInfo : bulkHandler.getBatches().getBatchInfo()) {
            if (batchInfo.getState() != BatchStateEnum.Completed) {
                batchRecords.removeAll(batchRecordStatuses.get(batchInfo.getId()));
                batchRecordStatuses.get(batchInfo.getId()).forEach(statusRecord -> statusRecord.setStatus(RecordStatus.error)
                        .addError("Batch " + batchInfo.getState() + ": " + batchInfo.getStateMessage()));
            }
        }

        // Result rows are read back with a default ReaderConfig, in the order the results were
        // written by readResultsIntoTempFile.
        TextFileReader csvReader = new TextFileReader(resultsFile);
        csvReader.initReader(new ReaderConfig());

        Record record = null;
        int counter = 0;
        while((record = csvReader.read(null)) != null) {
            // The nth result row belongs to the nth record sent in a completed batch. A row past
            // batchRecords.size() raises IndexOutOfBoundsException.
            Record batchRecord = batchRecords.get(counter);
            counter ++;

            batchRecord.setId(record.getString("Id"));

            RecordStatus status = null;
            // Success with Created gives inserted; Success without Created gives deleted for
            // delete operations and updated otherwise; no Success gives error.
            if(record.getBoolean("Success")) {
                if (record.getBoolean("Created")) {
                    status = RecordStatus.inserted;
                } else {
                    if (deleteOperation) {
                        status = RecordStatus.deleted;
                    } else {
                        status = RecordStatus.updated;
                    }
                }
            } else {
                status = RecordStatus.error;
            }

            batchRecord.setStatus(status);

            // A non-blank Error text is recorded even when the row reports success.
            String error = record.getString("Error");
            if(StringUtils.isNotBlank(error)) {
                batchRecord.addError(error);
            }
        }

        Dtils.closeQuietly(csvReader);
    }

    /**
     * Builds an SfdcBulkReader in export_bulk_results mode for this job's id, so no new query job
     * is submitted. It copies the four result columns into a temp CSV, 1000 rows per read, until
     * an empty batch comes back.
     */
    private File readResultsIntoTempFile() {
        File file = Dtils.createTempFile("bulk-result", ".csv");

        logger.debug("Reading the bulk results into a temp file " + file.getAbsolutePath());

        List<Field> fields = Dtils.listOf(
                new Field("Id"), new Field("Success"), new Field("Created"), new Field("Error"));

        SfdcBulkReader reader = new SfdcBulkReader(new InMemoryRunStatusHandler(),
                stepSource, DataloadType.export_bulk_results, bulkHandler.getJob().getId());
        reader.setFields(fields);
        reader.initReader(new ReaderConfig().setDryRun(dryRun));

        TextFileWriter csvWriter = new TextFileWriter(file);
        csvWriter.initWriter(new WriterConfig().setFields(fields));

        while(true) {
            Batch batch = reader.read(1000, null);

            if(batch.isEmpty()) {
                break;
            }

            csvWriter.write(batch);
        }

        reader.close();
        csvWriter.close();

        return file;
    }

    /**
     * Creates the job on the first call and stores its id on the step source. The CSV writer is
     * closed before the buffer is copied, so the batch holds everything that was written.
     */
    private void submitBatch() {
        if(!jobCreated) {
            bulkHandler.createJob();
            stepSource.setBulkJobId(bulkHandler.getJob().getId());
            jobCreated = true;
        }

        logger.info("Submitting bulk batch with " + batchRecordStatuses.get("").size()  + " records ");

        batchCsvWriter.close();

        BatchInfo batch = bulkHandler.createBatch(dryRun, new ByteArrayInputStream(batchOutputStream.toByteArray()));

        // Moving the pending entries under the returned batch id lets
        // populateResultIntoStatusRecords find the records of a batch that did not complete; the
        // "" key is cleared only after the copy.
        batchRecordStatuses.putAll(batch.getId(), batchRecordStatuses.get(""));
        batchRecordStatuses.removeAll("");

        IOUtils.closeQuietly(batchOutputStream);
        // Nulling the buffer makes the next accepted record in write open a new batch.
        batchOutputStream = null;

        batchesSubmitted ++;
    }

    @Override
    public int getPreferredBatchSize() {
        // write_batch_size is limited to 1..10000 and defaults to 10000.
        return stepSource.getInt("write_batch_size", MAX_RECORDS_PER_BATCH, 1, MAX_RECORDS_PER_BATCH);
    }

    @Override
    public List<Record> getStatusRecords() {
        return statusRecords;
    }

    /**
     * Each status record is counted as errored, as not processed, or otherwise as a success; the
     * last case also covers records whose result was never filled in, such as after a cancel.
     */
    public ProcessingStats getStats() {
        ProcessingStats stats = new ProcessingStats();
        stats.setTotal(statusRecords.size());

        statusRecords.forEach(record -> {
            if(record.isErrored()) {
                stats.updateStatus(1, 0, 1, 0);
            } else if(record.isNotProcessed()){
                stats.updateStatus(1, 0, 0, 1);
            } else {
                stats.updateStatus(1, 1, 0, 0);
            }
        });

        return stats;
    }

    public int getBatchesSubmitted() {
        return batchesSubmitted;
    }
}
