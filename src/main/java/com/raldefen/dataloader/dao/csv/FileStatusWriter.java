/*
 * Writes one status row per incoming record to a csv status file. Each row holds the record's id,
 * status and errors, plus the run start time for processed records. initWriter opens the
 * TextFileWriter on the status file and must run before write, and close releases it. write builds
 * a new status record for each input record and writes them as one batch. The createStatusFile,
 * writeStatusToInput and writeIdToInput flags are only stored and returned here.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.dao.StatusWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

public class FileStatusWriter implements StatusWriter {
    /**
     * The field list holds only id. The status, errors and processed-at output comes from the
     * TextFileWriter flags set in initWriter.
     */
    private static final List<Field> statusFileFields = Dtils.listOf("id").stream()
            .map(field -> new Field(field))
            .collect(Collectors.toList());

    private boolean createStatusFile;
    private boolean writeStatusToInput;
    private boolean writeIdToInput;
    private File statusFile;
    private TextFileWriter csvStatusWriter;
    private boolean batchStatusEnabled;
    /**
     * Used as the processed-at value for every record whose status is not not_processed, so all
     * records of one run carry the same time.
     */
    private ZonedDateTime runStartTime;

    public FileStatusWriter(File statusFile, boolean batchStatusEnabled, ZonedDateTime runStartTime) {
        this.statusFile = statusFile;
        this.batchStatusEnabled = batchStatusEnabled;
        this.runStartTime = runStartTime;
    }

    @Override
    public int getPreferredBatchSize() {
        return 50000;
    }

    @Override
    public void flush() {
        Dtils.flushQuietly(csvStatusWriter);
    }

    @Override
    public void close() {
        csvStatusWriter = Dtils.closeQuietly(csvStatusWriter);
    }

    @Override
    public void initWriter(WriterConfig config) {
        // With no status file this fails with BusinessException before any writer is created.
        if (statusFile == null) {
            throw new BusinessException("Status file creation is enabled but status file is null");
        }

        csvStatusWriter = new TextFileWriter(statusFile);
        csvStatusWriter.setWriteErrors(true);
        csvStatusWriter.setWriteStatus(true);
        csvStatusWriter.setWriteProcessedAt(true);

        // The config passed in is not used, because the status file's fields are fixed.
        csvStatusWriter.initWriter(new WriterConfig().setFields(statusFileFields));
    }

    @Override
    public void write(Batch batch) {
        List<Record> newRecords = batch.getRecords().stream()
                .map(this::createStatusRecord)
                .collect(Collectors.toList());

        csvStatusWriter.write(new Batch(newRecords));
    }

    private Record createStatusRecord(Record record) {
        // A record with no status is written as not_processed and gets no processed-at time, while
        // a success or error record gets runStartTime.
        Record statusRecord = new Record()
                .setStatus(Dtils.firstNotNull(record.getStatus(), RecordStatus.not_processed))
                .setErrors(record.getErrors())
                .setId(record.getId());

        if (statusRecord.getStatus() != RecordStatus.not_processed) {
            statusRecord.setProcessedAt(runStartTime);
        }

        // if id is in uuid format then don't write it
        if (Dtils.isNotBlank(statusRecord.getId()) && statusRecord.getId().contains("-")) {
            // Any id containing a hyphen is written empty. For example, an id of a-1 is dropped,
            // while 001A is kept.
            statusRecord.setId(null);
        }


        return statusRecord;
    }


	public boolean isCreateStatusFile() {
		return createStatusFile;
	}

	public FileStatusWriter setCreateStatusFile(boolean createStatusFile) {
		this.createStatusFile = createStatusFile;
		return this;
	}

	public boolean isWriteStatusToInput() {
		return writeStatusToInput;
	}

	public FileStatusWriter setWriteStatusToInput(boolean writeStatusToInput) {
		this.writeStatusToInput = writeStatusToInput;
		return this;
	}

	public boolean isWriteIdToInput() {
		return writeIdToInput;
	}

	public FileStatusWriter setWriteIdToInput(boolean writeIdToInput) {
		this.writeIdToInput = writeIdToInput;
		return this;
	}


    @Override
    public boolean isBatchStatusEnabled() {
        return batchStatusEnabled;
    }

    @Override
    public File getStatusFile() {
        return statusFile;
    }
	
}
