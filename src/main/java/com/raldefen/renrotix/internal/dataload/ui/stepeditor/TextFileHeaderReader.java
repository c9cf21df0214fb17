/*
 * Configures, at construction time, a univocity text parser for a data file whose format and
 * delimiter the caller supplies. TSV files get a `TsvParser`. Every other format gets a
 * `CsvParser`, and for `txt` the first character of the required delimiter is used as the
 * separator. Both parsers trim whitespace, skip empty lines, detect line separators and read input
 * on a separate thread.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.FileFormat;
import com.univocity.parsers.common.AbstractParser;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import java.io.File;

public class TextFileHeaderReader {

	private File file;
	private FileFormat format;
	private String delimiter;
	private AbstractParser<?> parser;
	
	/**
	 * Builds the parser immediately, so a `txt` format with a blank delimiter fails here with
	 * `ValEx`.
	 */
	public TextFileHeaderReader(FileFormat format, String delimiter, File file) {
		this.format = format;
		this.delimiter = delimiter;
		this.file = file;
		this.parser = initParser();
	}
	
	private AbstractParser<?> initParser() {
		if (format == FileFormat.tsv) {
			TsvParserSettings settings = new TsvParserSettings();
			// A NUL comment character means ordinary lines starting with the library's default
			// comment character are kept as data.
			settings.getFormat().setComment('\0');
			settings.setCommentCollectionEnabled(false);
			settings.setIgnoreLeadingWhitespaces(true);
			settings.setIgnoreTrailingWhitespaces(true);
			settings.setLineSeparatorDetectionEnabled(true);
			// Limits each column to 1,000,000 characters and each row to 10,000 columns.
			settings.setMaxCharsPerColumn(1000000);
			settings.setMaxColumns(10000);
			settings.setReadInputOnSeparateThread(true);
			settings.setSkipEmptyLines(true);
			return new TsvParser(settings);

		} else {
			CsvParserSettings settings = new CsvParserSettings();
			settings.getFormat().setComment('\0');
			settings.setCommentCollectionEnabled(false);
			settings.setEscapeUnquotedValues(true);
			settings.setIgnoreLeadingWhitespaces(true);
			settings.setIgnoreTrailingWhitespaces(true);
			settings.setLineSeparatorDetectionEnabled(true);
			settings.setMaxCharsPerColumn(1000000);
			settings.setMaxColumns(10000);
			settings.setNormalizeLineEndingsWithinQuotes(true);
			settings.setQuoteDetectionEnabled(true);
			settings.setReadInputOnSeparateThread(true);
			settings.setSkipEmptyLines(true);
			// This new format replaces the one configured through `settings.getFormat()` above,
			// which is why the comment character is set again on it.
			CsvFormat csvFormat = new CsvFormat();
			csvFormat.setComment('\0');
			
			// Only `txt` takes a custom delimiter, and only its first character counts, so "|;"
			// splits on '|'. Other non-TSV formats keep `CsvFormat`'s default delimiter.
			if (format == FileFormat.txt) {
				if (Dtils.isBlank(delimiter)) {
					throw new ValEx("Delimiter must be specified to parse [" + format + "] format");
				}
				csvFormat.setDelimiter(delimiter.charAt(0));
			}
			
			settings.setFormat(csvFormat);
			return new CsvParser(settings);
		}
	}

}
