/*
 * Wraps another DataReader and copies each non-empty batch it reads into a csv file, so the
 * records read are also kept on disk. Every other call goes straight to the wrapped reader.
 * initReader must run before read, because it sets up the csv writer with the fields from the
 * reader's config. close shuts both the wrapped reader and the csv writer.
 */
package com.raldefen.dataloader.dao;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.dao.csv.TextFileWriter;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.executor.RunMonitor;

import java.io.File;
import java.util.List;

/**
 * Reads and writes records.
 */
public class CsvBackupReader implements DataReader {
    private TextFileWriter writer;
    private DataReader reader; 

    public CsvBackupReader(DataReader reader, File csvFile) {
        this.reader = reader;
        this.writer = new TextFileWriter(csvFile);
    }

    @Override
    public int getPreferredBatchSize() {
        return reader.getPreferredBatchSize();
    }

    @Override
    public void close() {
        reader.close();
        writer.close();
    }

    @Override
    public int getTotalRecords() {
        return reader.getTotalRecords();
    }

    @Override
    public void initReader(ReaderConfig config) {
    	reader.initReader(config);
        writer.initWriter(new WriterConfig().setFields(config.getFields()));
    }

    @Override
    public Batch read(int batchSize, RunMonitor monitor) {
        Batch batch = reader.read(batchSize, monitor);
        // A null or empty batch is handed back to the caller without writing anything to the csv
        // file.
        if (batch != null && !batch.isEmpty()) {
            writer.write(batch);
        }
        return batch;
    }

	@Override
	public List<Field> getFields() {
		return reader.getFields();
	}
}
