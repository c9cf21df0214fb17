/*
 * Writes records as delimited text rows (CSV, TSV or a custom single-character delimiter) to a
 * file or an output stream. initWriter must run first to fix the column list; the underlying
 * univocity writer is opened lazily on the first record, which also writes the header row. When
 * file splitting is on, the writer is closed after a set number of rows, and the next record opens
 * a fresh file. Optional status, processed-at and error columns are put before the field columns
 * in both the header and every row. FileContent values are saved beside the output file, and their
 * relative paths are written into the cell.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.model.RecordStatus;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.type.TypeRegistry;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.univocity.parsers.common.AbstractWriter;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;
import com.univocity.parsers.tsv.TsvWriter;
import com.univocity.parsers.tsv.TsvWriterSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are stateful and single-destination: the writer, the split counter and the cached
 * attachment path variables all persist between calls to write.
 */
public class TextFileWriter extends DataloadFileWriter {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.dataloader.dao.csv.CsvWriter");

	/**
	 * Returned as the preferred batch size and also used as the default row limit per split file.
	 */
	private static final int PREFERRED_BATCH_SIZE = 50000;

	private File file;

	/**
	 * Null until the first record is written, and set back to null by close, so the next write
	 * reopens output.
	 */
	private AbstractWriter<?> writer;

	/**
	 * Column order for every row; built in initWriter from the config, with Id possibly prepended.
	 */
	private List<Field> fields;
	private boolean debug;

	private boolean writeStatus;

	private boolean writeErrors;
	private boolean writeId;
	private TypeRegistry typeReg = TypeRegistry.INSTANCE;
	private OutputStream outputStream;
	private boolean splitFile;
	private int splitFileMaxRecords = PREFERRED_BATCH_SIZE;
	/**
	 * Counts rows since the current writer was opened; reset only when a split file is rolled
	 * over.
	 */
	private int currentSplitFileRecordsCount = 0;
	private Consumer<File> fileCreationCallback;
	private boolean writeProcessedAt;
	private String attachmentsSavePath;
	/**
	 * Variable names parsed once from attachmentsSavePath on first use, then reused for every
	 * attachment.
	 */
	private List<String> attachmentSavePathVars;
	/**
	 * Only consulted for FileFormat.txt, and only its first character is used.
	 */
	private String delimiter;
	private FileFormat fileFormat;

	public TextFileWriter(File file) {
		this(FileFormat.csv, null, file);
	}

	public TextFileWriter(FileFormat fileFormat, String delimiter, File file) {
		// A null format falls back to CSV.
		this.fileFormat = Dtils.firstNotNull(fileFormat, FileFormat.csv);
		this.delimiter = delimiter;
		this.file = file;
	}

	public TextFileWriter(OutputStream outputStream) {
		this(FileFormat.csv, null, outputStream);
	}

	public TextFileWriter(FileFormat fileFormat, String delimiter, OutputStream outputStream) {
		this.fileFormat = Dtils.firstNotNull(fileFormat, FileFormat.csv);
		this.delimiter = delimiter;
		this.outputStream = outputStream;
	}

	@Override
	public void check() {
	}

	@Override
	public void flush() {
		Dtils.flushQuietly(outputStream);
		if (writer != null) {
			Dtils.runQuietly(() -> writer.flush());
		}
	}

	@Override
	public void close() {
		// Closing also releases a stream destination, not just the text writer.
		outputStream = Dtils.closeQuietly(outputStream);
		if (writer != null) {
			Dtils.runQuietly(() -> writer.close());
			writer = null;
		}
	}

	@Override
	public void initWriter(WriterConfig config) {
		// Splitting needs a file to derive further names from, so a stream destination is rejected
		// up front.
		if (file == null && splitFile) {
			throw new BusinessException("Split file writing is not supported with stream as the desination");
		}
		if (splitFile) {
			file = decorateWithSplitIndex(file);
		}
		// Copied so that adding Id below does not alter the config's own list.
		this.fields = new ArrayList<>(config.getFields());
		if (writeId) {
			// The match is case-insensitive, so a field named "ID" or "id" already counts and no
			// duplicate column is added.
			boolean idPresent = fields.stream().filter(fld -> fld.getName().equalsIgnoreCase("Id")).findAny().isPresent();
			if (!idPresent)
				fields.add(0, new Field("Id"));
		}
	}

	/**
	 * A stream destination is wrapped as-is; otherwise each call opens the file chosen by
	 * getNewSplitFile, creating parent folders and notifying the callback before opening it.
	 */
	private Writer createWriter() {
		if (outputStream != null) {
			return new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		}
		Writer writer;
		try {
			File csvFile = getNewSplitFile(file);
			csvFile.getParentFile().mkdirs();
			logger.info("Creating output file " + csvFile);
			if (fileCreationCallback != null)
				fileCreationCallback.accept(csvFile);
			writer = new FileWriter(csvFile, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Exception while opening file writer " + e.getMessage(), e);
		}
		return writer;
	}

	@Override
	public void write(Batch batch) {
		for (Record rec : batch.getRecords()) {
			write(rec);
		}
	}

	/**
	 * Each record is written and flushed immediately, then marked exported even if some of its
	 * values failed conversion.
	 */
	@Override
	public void write(Record record) {

		// Guards the required order: initWriter must be called before any write.
		if (fields == null) {
			throw new BusinessException("CsvWriter is not init yet");
		}

		// Also reached after a split rollover, which opens the next file and writes its header
		// again.
		if (writer == null) {
			initTextWriter();
		}

		List<String> writerValues = createWritableValues(record);
		writer.writeRow(writerValues.toArray(new String[writerValues.size()]));
		writer.flush();

		this.currentSplitFileRecordsCount++;
		// Example: with a limit of 3, the third record closes the writer, and the fourth opens a
		// new file with a new header.
		if (splitFile && this.currentSplitFileRecordsCount >= splitFileMaxRecords) {
			this.close();
			this.currentSplitFileRecordsCount = 0;
		}
		record.setStatus(RecordStatus.exported);
	}

	private void initTextWriter() {
		// The TSV and CSV branches share the same size limits; only CSV enables quote escaping and
		// a custom delimiter.
		if (fileFormat == FileFormat.tsv) {
			TsvWriterSettings settings = new TsvWriterSettings();
			settings.setSkipEmptyLines(true);
			settings.setExpandIncompleteRows(true);
			settings.setMaxCharsPerColumn(32000);
			settings.setMaxColumns(5000);
			writer = new TsvWriter(createWriter(), settings);
		} else {
			CsvWriterSettings settings = new CsvWriterSettings();
			settings.setSkipEmptyLines(true);
			settings.setExpandIncompleteRows(true);
			settings.setMaxCharsPerColumn(32000);
			settings.setMaxColumns(5000);
			settings.setQuoteEscapingEnabled(true);

			CsvFormat csvFormat = new CsvFormat();
			// Example: format txt with delimiter "|;" uses '|'; for csv the delimiter argument is
			// ignored and the CsvFormat default applies.
			if (fileFormat == FileFormat.txt && StringUtils.isNotBlank(delimiter)) {
				csvFormat.setDelimiter(delimiter.charAt(0));
			}
			settings.setFormat(csvFormat);
			writer = new CsvWriter(createWriter(), settings);
		}
		logger.debug("Initialized text writer with fields " + fields);

		writeHeaderRow();
	}

	private List<String> createWritableValues(Record record) {
		List<String> writerValues = new ArrayList<>();
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			String msg = "";
			try {
				Object value = record.get(field.getName());
				if (value == null) {
					writerValues.add("");
				} else {
					if (value instanceof FileContent) {
						writerValues.add("file://" + saveFileContent(record, (FileContent) value));
					} else {
						String stringValue = typeReg.toString(SfdcFieldType.of(field.getType()), value, field.getFormats());
						writerValues.add(StringUtils.trim(stringValue));
					}
				}
			} catch (Exception e) {
				// A conversion failure does not stop the row: the message is added to the record
				// and the cell is left null.
				msg = "Error creating output value for field " + field.getName() + ". Error: "
						+ (e instanceof BusinessException ? e.getMessage() : e.toString());
				if (debug) {
					logger.error(msg, e);
				}
				record.addError(msg);
				writerValues.add(null);
			}
		}

		// Computed after the field loop, so the errors cell also includes any conversion errors
		// raised for this same row.
		if (writeErrors) {
			writerValues.add(0, Dtils.toCsv(record.getErrors()));
		}
		// Each insert goes at index 0, so the final order is status, processed-at, errors, then
		// the fields; writeHeaderRow uses the same order.
		if (writeProcessedAt) {
			writerValues.add(0, TypeUtils.toString(record.getProcessedAt()));
		}
		if (writeStatus) {
			// The record's existing status wins; "error" or "success" is only a fallback. Because
			// exported is set after writing, it is not yet visible here.
			writerValues.add(0, String.valueOf(Dtils.firstNotNull(record.getStatus(), record.isErrored() ? "error" : "success")));
		}
		return writerValues;
	}

	/**
	 * Expands the variables in attachmentsSavePath from record values and writes the bytes under
	 * the output file's folder, plus the FileContent's own folder if it has one.
	 */
	private String saveFileContent(Record rec, FileContent value) {
		if (attachmentSavePathVars == null) {
			if (Dtils.isBlank(attachmentsSavePath)) {
				throw new BusinessException("There is file content to be saved but attachmentsSavePath is blank!");
			}
			attachmentSavePathVars = Dtils.extractVars(attachmentsSavePath);
		}
		try {
			Map<String, Object> varValues = Dtils.newMapIgnoreCase();
			for (String var : attachmentSavePathVars) {
				String varValue = rec.getString(var);
				// A missing or blank record value yields an empty path segment rather than an
				// error.
				if (Dtils.isBlank(varValue)) {
					varValue = "";
				}
				varValues.put(var, Dtils.cleanFileName(varValue));
			}
			// These reserved names are put last, so they override record fields with the same
			// names.
			varValues.put("name", Dtils.cleanFileName(value.getName()));
			varValues.put("today", Dtils.cleanFileName(TypeUtils.toString(LocalDate.now())));
			varValues.put("now", Dtils.cleanFileName(TypeUtils.toString( ZonedDateTime.now())));
			String fileName = Dtils.replaceVars(attachmentsSavePath, varValues);
			// Collapses double slashes left by empty variables, e.g. "a/{Missing}/x" giving "a//x"
			// becomes "a/x".
			fileName = StringUtils.replace(fileName, "//", "/");

			String folderName = file.getParent();
			if (StringUtils.isNotBlank(value.getFolder())) {
				folderName = folderName + "/" + value.getFolder();
			}
			FileUtils.copyInputStreamToFile(new ByteArrayInputStream(value.getBytes()), new File(folderName, fileName));

			// The returned path is relative to the folder computed above, not absolute.
			return fileName;
		} catch (IOException e) {
			throw new SystemException("Exception while writing the FileContent for record " + rec, e);
		}
	}

	/**
	 * Header names mirror the column order produced by createWritableValues and are flushed at
	 * once.
	 */
	private void writeHeaderRow() {
		List<String> headersToWrite = fields.stream().map(field -> field.getName()).collect(Collectors.toList());

		if (writeErrors)
			headersToWrite.add(0, "renrotix_errors");
		if (isWriteProcessedAt())
			headersToWrite.add(0, "renrotix_processed_at");
		if (writeStatus)
			headersToWrite.add(0, "renrotix_status");

		writer.writeHeaders(headersToWrite.toArray(new String[headersToWrite.size()]));
		writer.flush();
	}

	@Override
	public int getPreferredBatchSize() {
		return PREFERRED_BATCH_SIZE;
	}

	public boolean isWriteStatus() {
		return writeStatus;
	}

	public TextFileWriter setWriteStatus(boolean writeStatus) {
		this.writeStatus = writeStatus;
		return this;
	}

	public boolean isWriteErrors() {
		return writeErrors;
	}

	public TextFileWriter setWriteErrors(boolean writeMessages) {
		this.writeErrors = writeMessages;
		return this;
	}

	public boolean isSplitFile() {
		return splitFile;
	}

	public TextFileWriter setSplitFile(boolean splitFiles) {
		this.splitFile = splitFiles;
		return this;
	}

	public int getSplitFileMaxRecords() {
		return splitFileMaxRecords;
	}

	public TextFileWriter setSplitFileMaxRecords(int splitFileMaxRecords) {
		this.splitFileMaxRecords = splitFileMaxRecords;
		return this;
	}

	public Consumer<File> getFileCreationCallback() {
		return fileCreationCallback;
	}

	public TextFileWriter setFileCreationCallback(Consumer<File> fileCreationCallback) {
		this.fileCreationCallback = fileCreationCallback;
		return this;
	}

	public boolean isDebug() {
		return debug;
	}

	public TextFileWriter setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public boolean isWriteId() {
		return writeId;
	}

	public TextFileWriter setWriteId(boolean writeId) {
		this.writeId = writeId;
		return this;
	}

	/**
	 * Same per-record path as write(Batch), so splitting and status updates apply to each item.
	 */
	public void write(List<Record> records) {
		records.forEach(this::write);
	}

	public boolean isWriteProcessedAt() {
		return writeProcessedAt;
	}

	public TextFileWriter setWriteProcessedAt(boolean writeProcessedAt) {
		this.writeProcessedAt = writeProcessedAt;
		return this;
	}

	public String getAttachmentsSavePath() {
		return attachmentsSavePath;
	}

	public TextFileWriter setAttachmentsSavePath(String attachmentSavePath) {
		this.attachmentsSavePath = attachmentSavePath;
		return this;
	}

}
