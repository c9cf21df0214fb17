package com.raldefen.dataloader.dao.excel;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.excel.ExcelStreamWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.csv.DataloadFileWriter;
import com.raldefen.dataloader.dao.csv.FileStepSource;
import com.raldefen.dataloader.dao.model.Batch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes records to the sheet excel_sheet_name of an .xlsx file. With split_file, a new file is
 * started every split_file_max_records records, like the text writer does. An existing file keeps
 * its other sheets, and rows are added to an existing sheet.
 */
public class ExcelWriter extends DataloadFileWriter {
	private static final Logger logger = LoggerFactory.getLogger(ExcelWriter.class);
	private static final int PREFERRED_BATCH_SIZE = 10000;

	private File file;
	private final FileStepSource output;
	private List<Field> fields;
	private ExcelStreamWriter writer;
	private int currentFileRecords;
	private Consumer<File> fileCreationCallback;

	public ExcelWriter(File file, FileStepSource output) {
		this.file = file;
		this.output = output;
	}

	/**
	 * Called with each new file before it is written.
	 */
	public ExcelWriter setFileCreationCallback(Consumer<File> fileCreationCallback) {
		this.fileCreationCallback = fileCreationCallback;
		return this;
	}

	@Override
	public void initWriter(WriterConfig config) {
		this.fields = new ArrayList<>(config.getFields());
		if (output.isSplitFile()) {
			file = decorateWithSplitIndex(file);
		}
	}

	@Override
	public void write(Batch batch) {
		if (fields == null) {
			throw new BusinessException("ExcelWriter is not init yet");
		}
		for (Record record : batch.getRecords()) {
			if (writer == null) {
				openWriter();
			}
			writer.write(record);
			record.setStatus(RecordStatus.exported);
			currentFileRecords++;
			if (output.isSplitFile() && currentFileRecords >= output.getSplitFileMaxRecords()) {
				close();
			}
		}
	}

	private void openWriter() {
		File excelFile = getNewSplitFile(file);
		excelFile.getAbsoluteFile().getParentFile().mkdirs();
		logger.info("Creating output file " + excelFile);
		if (fileCreationCallback != null) {
			fileCreationCallback.accept(excelFile);
		}
		writer = new ExcelStreamWriter(excelFile, output.getExcelSheetName(), fields, null);
		currentFileRecords = 0;
	}

	/**
	 * Saves the whole workbook, so it is meant for the end of the step rather than each batch.
	 */
	@Override
	public void flush() {
		if (writer != null) {
			writer.save();
		}
	}

	@Override
	public void close() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	@Override
	public int getPreferredBatchSize() {
		return PREFERRED_BATCH_SIZE;
	}
}
