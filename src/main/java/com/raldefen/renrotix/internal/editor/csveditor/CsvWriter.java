/*
 * Writes csv output through univocity's CsvWriter. The constructor opens the file and writes the
 * header row at once; rows then follow through the write methods, and close must be called last to
 * flush and release the file. The static write helpers run this whole sequence for a CsvContent
 * and close the writer in a finally block.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

public class CsvWriter {

    private com.univocity.parsers.csv.CsvWriter writer;

    public CsvWriter(File file, java.util.List<String> headers) {
        CsvWriterSettings settings = new CsvWriterSettings();
        // These limits match the reader's 1000000 characters and 10000 columns.
        settings.setMaxCharsPerColumn(1000000);
        settings.setMaxColumns(10000);
        // Rows with fewer values than there are headers are expanded to the full column count.
        settings.setExpandIncompleteRows(true);
        settings.setSkipEmptyLines(false);
        settings.setQuoteEscapingEnabled(true);
        settings.setEscapeUnquotedValues(true);
        settings.setNormalizeLineEndingsWithinQuotes(true);
        settings.setIgnoreLeadingWhitespaces(true);
        // Leading and trailing whitespace is trimmed from values as they are written.
        settings.setIgnoreTrailingWhitespaces(true);

        writer = new com.univocity.parsers.csv.CsvWriter(file, settings);

        writer.writeHeaders(headers.toArray(new String[headers.size()]));
    }

    public void write (List<CsvRecord> records, Consumer<CsvRecord> writtenCallback) {
        records.forEach (record -> {
            // Writes each record's current values; the record's new and deleted flags are not
            // checked here.
            List<String> values = record.getWriteValues();
            writer.writeRow(values.toArray(new String[values.size()]));

            // The callback runs after each record's row has been written; null skips it.
            if (writtenCallback != null) {
                writtenCallback.accept(record);
            }
        });
    }

    public void write (List<String> values) {
        writer.writeRow(values.toArray(new String[values.size()]));
    }

    public void close() {
        writer.flush();
        writer.close();
    }

    public static void write(CsvContent content, File file) {
        write(content, false, file);
    }

    public static void write(CsvContent content, boolean processErrors,  File file) {
        if (processErrors) {
            // This runs before the writer is created, so the header is taken from the fields after
            // it has run.
            content.populateErrorsIntoFields();
        }
        CsvWriter writer = new CsvWriter(file, content.getFields());

        try {
            writer.write(content.getRecords(), null);
        } finally {
            writer.close();
        }

    }
}
