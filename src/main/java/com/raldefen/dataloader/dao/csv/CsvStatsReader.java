/*
 * Counts the data rows of a csv file once, when the object is built, by parsing the file to its
 * end and leaving out the header row. getTotalRecords returns the stored count.
 */
package com.raldefen.dataloader.dao.csv;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.FileFormat;
import com.univocity.parsers.common.AbstractParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Counts the records of a csv file
 */
public class CsvStatsReader {
    private File file;
    private int totalRecords;

    public CsvStatsReader(File file) {
        this.file = file;
        this.readStats();
    }

    private void readStats() {
        AbstractParser<?> parser = TextFileUtils.createParser(FileFormat.csv, null);

        InputStreamReader inputReader;
        try {
            inputReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // skip the leading character of a utf-8 file
            if (Dtils.isUtf8File(file)) {
                inputReader.read();
            }
            parser.beginParsing(inputReader);
        } catch (Exception e) {
            // Failures opening the file or starting the parse are rethrown through SysEx.handle.
            throw SysEx.handle(e);
        }

        // header row
        Arrays.asList(parser.parseNext());

        totalRecords = 0;

        String[] data = null;
        // Each row after the header adds one. A header plus 3 rows gives 3, and a file holding
        // only a header gives 0.
        while ((data = parser.parseNext()) != null) {
            totalRecords++;
        }

        // Stops the univocity parser once the count is complete.
        parser.stopParsing();
    }

    public int getTotalRecords() {
        return totalRecords;
    }
}
