/*
 * Reads delimited text, from a file or from a caller-supplied stream, into batches of records.
 * initReader must run first: it builds the parser, consumes the header row into the column list
 * and picks the field definitions used to convert values, preferring those in the reader config
 * over the header. read then pulls rows one at a time, checks each against the header width,
 * converts values per field and groups them into a Batch, with optional start and end indexes
 * bounding the rows returned. writeStatus rereads the input file alongside a status file and
 * replaces the input with a merged copy, and close releases the parser and the underlying streams.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.FileContent;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.common.sfdc.type.TypeRegistry;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.dataloader.dao.DataReaderBase;
import com.raldefen.dataloader.dao.ReaderConfig;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.model.Batch;
import com.raldefen.dataloader.executor.RunMonitor;
import com.univocity.parsers.common.AbstractParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads CSV or delimited text files from a file or an input stream
 */
public class TextFileReader extends DataReaderBase {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.dataloader.dao.csv.CsvReader");

	/** Preferred batch size while reading */
	private static final int PREFERRED_BATCH_SIZE = 1000;

	/**
	 * Created in initReader and read by every read call, so initReader must come before any read.
	 */
	private AbstractParser<?> parser;

	private File textFile;
	/**
	 * Header columns in file order; each data row's width is checked against this list.
	 */
	private List<Field> csvFields;
	private List<Field> recordFields;
	/**
	 * Keyed by lower-cased name so a header column matches a config field regardless of case.
	 */
	private Map<String, Field> recordFieldsMap;
	private Reader inputReader;
	private boolean utfBomMarkPresent;
	private int totalRecords;

	/**
	 * Zero-based data-row indexes bounding the read, where any value not above zero means no
	 * bound; nextReadIndex is the index of the next data row.
	 */
	private int startAt = -1;
	private int endAt = -1;
	private int nextReadIndex = 0;

	private TypeRegistry typeReg = TypeRegistry.INSTANCE;
	private InputStream inputStream;
	/**
	 * Counts datarows from csv. This is non header counter.
	 */
	private long rowCounter = 0;
	private FileFormat fileFormat;
	private String delimiter;

	/**
	 * Uses the CSV format, where the delimiter argument is not consulted.
	 */
	public TextFileReader(File textFile) {
		this(FileFormat.csv, null, textFile);
	}

	public TextFileReader(FileFormat fileFormat, String delimiter, File textFile) {
		this.fileFormat = fileFormat;
		this.delimiter = delimiter;
		this.textFile = textFile;
	}

	public TextFileReader(InputStream inputStream) {
		this(FileFormat.csv, null, inputStream);
	}

	/**
	 * Stream input is read as UTF-8 and, unlike file input, is neither checked for a byte order
	 * mark nor for duplicate headers.
	 */
	public TextFileReader(FileFormat fileFormat, String delimiter, InputStream inputStream) {
		this.fileFormat = fileFormat;
		this.delimiter = delimiter;
		this.inputStream = inputStream;
	}

	public File getTextFile() {
		return textFile;
	}

	@Override
	public void close() {
		// The parser is nulled once stopped, so a repeated close skips this step.
		if (parser != null) {
			Dtils.runQuietly(() -> parser.stopParsing());
			parser = null;
		}
		inputStream = Dtils.closeQuietly(inputStream);
		inputReader = Dtils.closeQuietly(inputReader);

	}

	@Override
	public int getTotalRecords() {
		// Counts through a separate CsvStatsReader over the file on each call, so the result
		// neither depends on nor moves the parser position.
		totalRecords = new CsvStatsReader(textFile).getTotalRecords();
		return totalRecords;
	}

	@Override
	public void initReader(ReaderConfig config) {
		// A null file, as with stream input, skips this check.
		if (textFile != null && !textFile.exists()) {
			throw new BusinessException(new StringBuilder("File [").append(textFile).append("] does not exists").toString());
		}
		parser = TextFileUtils.createParser(fileFormat, delimiter);

		try {
			inputReader = getInputReader();
			parser.beginParsing(inputReader);
		} catch (Exception e) {
			throw SysEx.handle(e);
		}

		// The first parsed row is the header; on empty input there are no fields and later reads
		// return empty batches.
		String[] headerArr = parser.parseNext();
		if (headerArr != null) {
			// Blank header cells get generated names numbered only among blanks, so headers "a",
			// "", "b", "" become a, BlankColumn0, b, BlankColumn1.
			final AtomicInteger counter = new AtomicInteger();
			csvFields = Arrays.asList(headerArr).stream().map(header -> {
				if (Dtils.isBlank(header)) {
					return new Field(new StringBuilder("BlankColumn").append(counter.getAndIncrement()).toString(), FieldType.string);
				} else {
					return new Field(header.trim(), FieldType.string);
				}
			}).collect(Collectors.toList());
		} else {
			csvFields = new ArrayList<>();
		}
		if (textFile != null) {
			Dtils.ensureNoDuplicates(textFile.getAbsolutePath(), csvFields);
		}

		// Fields are present from Metadata then use that list rather than
		// CSV header including type (overridden at the column level)
		recordFields = config.getFields();
		// An empty config list counts as absent, falling back to the header columns with string
		// type.
		if (recordFields == null || recordFields.isEmpty()) {
			recordFields = csvFields;
		}
		recordFieldsMap = new HashMap<>();
		for (Field field : recordFields) {
			recordFieldsMap.put(field.getName().toLowerCase(), field);
		}

		// Runs last because skipping reads rows, which needs the parser, header and field map
		// already set.
		skipToStartPoint();

	}

	private Reader getInputReader() throws UnsupportedEncodingException, FileNotFoundException, IOException {
		if (inputStream != null) {
			return new InputStreamReader(inputStream, StandardCharsets.UTF_8);
		}
		// Checked on the file before opening the stream that is actually parsed.
		utfBomMarkPresent = Dtils.isUtf8File(textFile);

		inputReader = new InputStreamReader(new FileInputStream(textFile), "UTF-8");
		// Read 1st char of the file reader to skip the BOM
		if (utfBomMarkPresent) {
			// In UTF-8 the byte order mark decodes to one character, so a single read drops it
			// before the parser sees it; otherwise it would be glued to the first column name.
			inputReader.read();
		}
		return inputReader;
	}

	protected void skipToStartPoint() {
		if (startAt > 0) {

			logger.info(new StringBuilder("Start at for csv input file [").append(textFile).append("] is specified as [").append(startAt)
					.append("] so skipping lines.").toString());

			// Skipped rows go through the normal read path, so they are width-checked and
			// converted too, then dropped. With startAt 3, rows 0, 1 and 2 are read and
			// nextReadIndex is left at 3.
			while (nextReadIndex < startAt) {
				read(1, null);
			}
		}
	}

	@Override
	public Record read(RunMonitor monitor) {
		Batch batch = read(1, monitor);
		// Returns null at end of input, where the batch read returns an empty batch instead.
		return batch.isEmpty() ? null : batch.getRecord(0);
	}

	@Override
	public Batch read(int batchSize, RunMonitor monitor) {

		Batch batch = new Batch();

		// Once past endAt, every call returns an empty batch without touching the parser.
		if (endAt > 0 && nextReadIndex > endAt) {

			logger.info(new StringBuilder("endAt is specified as [").append(endAt).append("] and readIndex is at [").append(nextReadIndex)
					.append("] so stopping the reading").toString());

			return batch;
		}

		try {
			String[] row = null;
			do {
				// End of input ends the batch early, so the last batch may be smaller than
				// batchSize.
				if ((row = parser.parseNext()) == null) {
					break;
				}

				// Numbers data rows from 1 with the header excluded, so the message below calls
				// the first data row row 1.
				rowCounter++;

				// A width mismatch stops the whole read with an exception instead of being
				// recorded as a record error.
				if (row.length != csvFields.size()) {
					throw new BusinessException(
							new StringBuilder("The row [").append(rowCounter).append("] with content ").append(Arrays.asList(row))
									.append(" has different number of fields [").append(row.length).append("] than header fields [")
									.append(csvFields.size()).append("]. Header ")
									.append(csvFields.stream().map(csvField -> csvField.getName()).collect(Collectors.toList())).toString());
				}

				Record record = new Record();
				/**
				 * For single column CSV file, if the column is empty in a record it gets parsed as empty array with length as 0
				 */
				if (row.length == 0 && csvFields.size() == 1) {
					record.set(csvFields.get(0).getName(), null);
				} else {

					for (int i = 0; i < csvFields.size(); i++) {
						// Columns with no matching field are stored as the raw parsed string under
						// the header name, and matched ones under the field's own spelling: header
						// "email" with config field "Email" is converted and set as "Email".
						Field field = recordFieldsMap.get(csvFields.get(i).getName().toLowerCase());
						if (field == null) {
							record.set(csvFields.get(i).getName(), row[i]);
						} else {
							try {
								record.set(field.getName(), convertValue(field, row[i]));
							} catch (Throwable e) {
								record.addError(new StringBuilder("Error converting value of field [").append(field.getName()).append("]. Error [")
										.append(e.getMessage()).append("]").toString());
							}
						}
					}
				}
				batch.add(record);
				nextReadIndex++;
			} while ((endAt <= 0 || nextReadIndex <= endAt) && batch.size() < batchSize);
			return batch;
		} catch (BusinessException be) {
			throw be;
		} catch (Exception e) {
			throw SysEx.handle(e);
		}

	}

	protected Object convertValue(Field field, String value) {
		if (value == null) {
			return null;
		}
		// Without a usable type the value is only trimmed, while base64 values and types the
		// registry does not support are returned exactly as parsed, untrimmed.
		if (field == null || field.getType() == null || typeReg == null) {
			return StringUtils.trim(value);
		}
		if (field.getType().isBase64()) {
			return value;
		} else if (!typeReg.isSupported(SfdcFieldType.of(field.getType()))) {
			return value;
		}
		// Supported types are converted by the registry using any formats set on the field.
		return typeReg.toType(SfdcFieldType.of(field.getType()), value, field.getFormats());

	}

	private Object readFileContent(String value) {
		File file = new File(textFile.getParent(), value);
		if (!file.exists()) {
			throw new BusinessException(new StringBuilder("File [").append(value).append("] not found").toString());
		}
		try {
			FileContent fileContent = new FileContent();
			fileContent.setName(file.getName());
			fileContent.setFolder(file.getParent());
			fileContent.setBytes(FileUtils.readFileToByteArray(file));
			return fileContent;
		} catch (IOException e) {
			throw new BusinessException(new StringBuilder("Error reading file [").append(file).append("] - ").append(e.getMessage()).toString());
		}
	}

	@Override
	public List<Field> getFields() {
		return csvFields;
	}

	@Override
	public int getPreferredBatchSize() {
		return PREFERRED_BATCH_SIZE;
	}

	/**
	 * Reads to the end of input into one list, so every remaining record is held in memory at
	 * once.
	 */
	public List<Record> readAll() {
		List<Record> records = new ArrayList<>();
		while (true) {
			Batch batch = read(PREFERRED_BATCH_SIZE, null);
			if (batch.isEmpty()) {
				break;
			}
			records.addAll(batch.getRecords());

		}
		return records;
	}

	@Override
	public void writeStatus(RunMonitor monitor, File statusFile) {
		if (!statusFile.exists()) {
			throw new BusinessException(new StringBuilder("Status file [").append(statusFile.getAbsolutePath())
					.append(" doesn't exist to copy the Record Status values").toString());
		}

		// The status file is always read as default CSV, while the input is reopened with its own
		// format and delimiter, and the temp copy is written in that same format.
		TextFileReader statusFileReader = new TextFileReader(statusFile);
		TextFileReader inputFileReader;
		File newTempFile;
		TextFileWriter writer;
		try {
			statusFileReader.initReader(new ReaderConfig());

			inputFileReader = new TextFileReader(fileFormat, delimiter, textFile);
			inputFileReader.initReader(new ReaderConfig());

			// The temp file's columns are the input header as returned by addRenrotixResultFields.
			List<Field> newInputFields = addRenrotixResultFields(inputFileReader.getFields());

			newTempFile = Dtils.createTempFile("raldefen-dataloader-csv", ".csv");
			writer = new TextFileWriter(fileFormat, delimiter, newTempFile);
			writer.initWriter(new WriterConfig().setFields(newInputFields));
		} catch (RuntimeException e) {
			Dtils.closeQuietly(statusFileReader);
			throw e;
		}

		monitor.setTask("Writing Records Status to Input file");
		try {
			// Closing in finally releases all three handles even when copying fails; the move
			// below is then never reached and the original file stays as it was.
			copyProcessingResult(statusFileReader, inputFileReader, writer);
		} finally {
			writer.close();
			statusFileReader.close();
			inputFileReader.close();
		}
		// Runs only after the writer and both readers are closed, so the replaced file is no
		// longer held open. The move copies when the temp dir is on another file system.
		try {
			Files.move(newTempFile.toPath(), textFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw SysEx.handle(e);
		}

	}

	/**
	 * Streams a CSV file through the consumer in batches of PREFERRED_BATCH_SIZE rather than
	 * loading it whole.
	 */
	public static void forEach(File file, Consumer<Record> recordConsumer) {
		TextFileReader reader = new TextFileReader(file);
		reader.initReader(new ReaderConfig());

		while (true) {
			Batch batch = reader.read(PREFERRED_BATCH_SIZE, null);
			if (batch.isEmpty()) {
				break;
			}
			batch.getRecords().forEach(recordConsumer);
		}
		reader.close();

	}
}
