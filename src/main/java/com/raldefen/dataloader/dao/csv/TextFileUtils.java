/*
 * Builds a univocity parser for a file format: tsv gets a TSV parser, and every other format a CSV
 * parser whose delimiter is changed only for txt. Both share the same settings: surrounding
 * whitespace trimmed, line separators detected, empty lines skipped, comments off, at most 10,000
 * columns and 1,000,000 characters per value, with input read on a separate thread.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.FileFormat;
import com.univocity.parsers.common.AbstractParser;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

public class TextFileUtils {

    public static AbstractParser<?> createParser(FileFormat format, String delimiter) {
        // The delimiter argument is not used for tsv.
        if (format == FileFormat.tsv) {
            TsvParserSettings settings = new TsvParserSettings();

            // '\0' as comment char disables comment line handling
            settings.getFormat().setComment('\0');
            settings.setCommentCollectionEnabled(false);
            settings.setIgnoreLeadingWhitespaces(true);
            settings.setIgnoreTrailingWhitespaces(true);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setMaxCharsPerColumn(1000000);
            settings.setMaxColumns(10000);
            settings.setReadInputOnSeparateThread(true);
            settings.setSkipEmptyLines(true);
            return new TsvParser(settings);
        } else {
            // creates a CSV parser
            CsvParserSettings settings = new CsvParserSettings();

            // '\0' as comment char disables comment line handling
            settings.getFormat().setComment('\0');
            settings.setCommentCollectionEnabled(false);
            settings.setEscapeUnquotedValues(true);
            settings.setIgnoreLeadingWhitespaces(true);
            settings.setIgnoreTrailingWhitespaces(true);
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setMaxCharsPerColumn(1000000);
            settings.setMaxColumns(10000);
            // Quotes are detected and line endings inside quoted values are normalised, so a
            // multi-line quoted cell parses as one value.
            settings.setNormalizeLineEndingsWithinQuotes(true);
            settings.setQuoteDetectionEnabled(true);
            settings.setReadInputOnSeparateThread(true);
            settings.setSkipEmptyLines(true);

            CsvFormat csvFormat = settings.getFormat();
            // Plain csv keeps the library's default delimiter, while txt requires one and uses
            // only its first character, so "|;" splits on '|'.
            if (format == FileFormat.txt) {
                if (Dtils.isBlank(delimiter)) {
                    throw new ValEx(new StringBuilder("Delimiter must be specified to parse [").append(format).append("] format").toString());
                }
                csvFormat.setDelimiter(delimiter.charAt(0));
            }
            settings.setFormat(csvFormat);

            return new CsvParser(settings);
        }
    }
}
