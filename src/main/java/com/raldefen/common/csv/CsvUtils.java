/*
 * Parses CSV from a file or a stream into a CsvContent of string-typed header fields and text
 * records. Every entry point ends in read, which sets up the univocity parser with header
 * extraction, line separator detection, unlimited column length and at most 10,000 columns. The
 * file variants first check that the path is a regular file and turn IO errors into a
 * BusinessException naming the file.
 */
package com.raldefen.common.csv;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.model.Record;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Reads CSV files whose first row is the header.
 */
public class CsvUtils {

	public static CsvContent readFile(File file) {
		return readFile(file, -1);
	}

	/**
	 * Accepts a path or a "file:" url.
	 */
	public static CsvContent readFile(String file) {
		return readFile(file, -1);
	}

	/**
	 * Reads at most maxRecords rows; a negative maxRecords reads all.
	 */
	public static CsvContent readFile(String file, int maxRecords) {
		// A "file:" prefix is parsed as a URI, so escaped characters in the url are decoded; any
		// other string is taken as a plain path.
		return readFile(file.startsWith("file:") ? new File(URI.create(file)) : new File(file), maxRecords);
	}

	private static CsvContent readFile(File file, int maxRecords) {
		// Checked before opening, so a missing path or a directory gives a BusinessException
		// naming the file instead of a raw IO error.
		if (!file.isFile())
			throw new BusinessException("CSV file [" + file + "] does not exist or is not readable");
		try (InputStream in = new FileInputStream(file)) {
			return read(in, maxRecords);
		} catch (IOException e) {
			throw new BusinessException("Error reading CSV file [" + file + "]. " + e.getMessage(), e);
		}
	}

	public static CsvContent readStream(InputStream in) {
		return read(in, -1);
	}

	private static CsvContent read(InputStream in, int maxRecords) {
		CsvParserSettings settings = new CsvParserSettings();
		settings.setHeaderExtractionEnabled(true);
		settings.setLineSeparatorDetectionEnabled(true);
		settings.setMaxCharsPerColumn(-1);
		settings.setMaxColumns(10_000);
		// Zero is handed to the parser as a limit like any other; only a negative value means no
		// limit.
		if (maxRecords >= 0)
			settings.setNumberOfRecordsToRead(maxRecords);
		CsvParser parser = new CsvParser(settings);
		CsvContent content = new CsvContent();
		parser.beginParsing(in, StandardCharsets.UTF_8);
		// The header is read with the first row.
		String[] row = parser.parseNext();
		// With input that has no rows at all, headers() is null; this gives no fields, and since
		// row is then null too, no records.
		String[] headers = parser.getContext().headers();
		for (String header : headers == null ? new String[0] : headers)
			content.getFields().add(new Field(header, FieldType.string));
		for (; row != null; row = parser.parseNext()) {
			Record rec = new Record();
			for (int i = 0; i < content.getFields().size(); i++)
				rec.set(content.getFields().get(i).getName(), i < row.length ? row[i] : null);
			content.getRecords().add(rec);
		}
		return content;
	}
}
