/*
 * Writes batches to a csv status file through a TextFileWriter with its error and status output
 * switched on. That writer is only created in initWriter, so initWriter must run before write or
 * flush.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.type.TypeRegistry;
import com.raldefen.dataloader.dao.DataWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;

import java.io.File;

public class CsvStatusWriter implements DataWriter {
	private File file;
	private TextFileWriter csvWriter;
	private TypeRegistry typeReg;

	public CsvStatusWriter(File file, TypeRegistry typeReg) {
		this.file = file;
		this.typeReg = typeReg;
	}

	@Override
	public int getPreferredBatchSize() {
		return 5000;
	}

	@Override
	public void flush() {
		Dtils.flushQuietly(csvWriter);
	}

	@Override
	public void close() {
		Dtils.closeQuietly(csvWriter);
	}

	@Override
	public void initWriter(WriterConfig config) {
		// The config passed in is replaced, so the file always gets the Id and Created columns.
		config = new WriterConfig().setFields(Dtils
				.listOf(new Field("Id"), new Field("Created")));

		csvWriter = new TextFileWriter(file).setWriteErrors(true)
				.setWriteStatus(true);
		csvWriter.initWriter(config);
	}

	@Override
	public void write(Batch batch) {
		csvWriter.write(batch);
	}

	public File getFile() {
		return file;
	}
}
