/*
 * Reads the step's SOQL results in batches, while SfdcBatchBufferedReader fetches the pages in the
 * background. executeQuery must run first: it starts that reader, using queryAll when deleted
 * records are included, and returns the total count reported by the first page. Each read call
 * then takes up to batchSize records from it and returns a shorter batch at the end of data. close
 * shuts down the buffered reader's fetch thread.
 */
package com.raldefen.dataloader.dao.sfdc.batch;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.dao.sfdc.SfdcBaseReader;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.executor.AttachmentsHandler;
import com.raldefen.dataloader.executor.RunMonitor;
import com.raldefen.dataloader.utils.DataloadException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfdcBatchReader extends SfdcBaseReader {
    private static final Logger logger = LoggerFactory.getLogger(SfdcBatchReader.class.getName());

    private SfdcBatchBufferedReader bufferedReader;

    public SfdcBatchReader(SfdcStepSource stepSource, DataloadType dataloadType, AttachmentsHandler attachmentsHandler) {
        super(stepSource, dataloadType);

        // The subclass's queries run over this same connection.
        this.conn.setAttachmentsHandler(attachmentsHandler);

    }

    @Override
    protected int executeQuery() {

        long startTime  = System.currentTimeMillis();
        logger.info("Executing soql " + (stepSource.isInclude_deleted_records() ? "(with deleted records) " : "" ) +"[" + soql + "]" );
        try {
           // The first page is fetched here, synchronously; any failure it raises goes through
           // SysEx.handle.
           bufferedReader = new SfdcBatchBufferedReader(conn, soql, stepSource.isInclude_deleted_records());
            logger.info("Executed soql in " + (System.currentTimeMillis()-startTime) + "ms");
        } catch (Exception e) {
            throw SysEx.handle(e);
        }

        return bufferedReader.getTotalSize();
    }

    @Override
    public void check() {

    }

    @Override
    public Batch read(int batchSize, RunMonitor monitor) {

        // Clamped to 1..2000, so 0 becomes 1 and 5000 becomes 2000.
        batchSize = Dtils.ensureInRange(1, 2000, batchSize);
        Batch batch = new Batch();

        try {
            while(batch.size() < batchSize) {
                Record record = bufferedReader.getNextRecord();
                // Null marks the end of data, so the batch returned can be partial or empty.
                if(record == null)
                    return batch;

                batch.add(record);
            }
        } catch(DataloadException e) {
            throw e;
        } catch (Exception e) {
            throw SysEx.handle(e);
        }

        return batch;
    }

    @Override
    public void close() {
        Dtils.closeQuietly(bufferedReader);
    }

    @Override
    public int getPreferredBatchSize() {
        return getBatchSize();
    }
}
