/*
 * Streams delimited text from a file or an input stream through a univocity parser. The first row
 * becomes the Field headers, and each later row becomes a CsvRecord handed to a caller-supplied
 * callback. Every constructor runs init, which builds the parser, skips a UTF-8 byte order mark
 * when a file starts with one, begins parsing and consumes the header row, so getFields is filled
 * before any parse call. parse pulls the remaining rows on the calling thread, and parseAsync runs
 * the same loop inside an Eclipse Job. The stopParsing flag is shared by both: once it is set, the
 * loop ends before the next row reaches the consumer and the read is marked incomplete.
 */
package com.raldefen.renrotix.internal.editor.csveditor;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvOptions;
import com.raldefen.renrotix.internal.utils.Utils;
import com.univocity.parsers.common.AbstractParser;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.tsv.TsvParser;
import com.univocity.parsers.tsv.TsvParserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CsvReader {

    /**
     * Created in init and kept open between the header read there and the row reads in parse;
     * parse stops it in its finally block.
     */
    private AbstractParser<?> parser;
    private File file;
    private List<Field> fields = new ArrayList<>();
    /**
     * Lazily built cache of the header names; it is filled on the first getFieldNames call and
     * reused afterwards.
     */
    private List<String> fieldNames;

    /**
     * Checked once per row inside parse; it is set by stopParsing() and by the parseAsync callback
     * when the job is cancelled or the consumer declines.
     */
    private boolean stopParsing;
    private boolean readingDone;
    /**
     * True when the row loop ended before the input ran out, because of a stop request, a consumer
     * returning false, or the maxRows limit.
     */
    private boolean parsingIncomplete;
    private Reader inputReader;
    /**
     * Only computed for file input; for the stream constructor it stays false, so no character is
     * skipped there.
     */
    private boolean utfBomMarkPresent;
    /**
     * Non-positive means no limit; with 100 the loop stops after the 100th record has been given
     * to the consumer.
     */
    private int maxRows = -1;
    private String delimiter;

    private FileFormat format = FileFormat.csv;


    public CsvReader(File file) {
        this(FileFormat.csv, null, file, new CsvOptions());
    }

    public CsvReader(File file, CsvOptions options) {
        this(FileFormat.csv, null, file, options);
    }

    /**
     * The delimiter is only read for the txt format, where its first character becomes the
     * separator; csv and tsv ignore it.
     */
    public CsvReader(FileFormat format, String delimiter, File file, CsvOptions options) {
        this.format = format;
        this.delimiter = delimiter;
        this.file = file;
        init();
    }

    /**
     * The reader is assigned before init so that initReader returns it instead of opening a file;
     * with file left null, no BOM check is made.
     */
    public CsvReader(InputStream in) {
        this.inputReader = new InputStreamReader(in, StandardCharsets.UTF_8);
        init();
    }

    /**
     * Both branches set the comment character to '\0' so that no leading character turns a line
     * into a skipped comment; values are trimmed and blank lines are dropped.
     */
    private AbstractParser<?> createParser(FileFormat format, String delimiter) {
        if (format == FileFormat.tsv) {
            TsvParserSettings settings = new TsvParserSettings();

            settings.getFormat().setComment('\0');
            settings.setCommentCollectionEnabled(false);
            settings.setIgnoreLeadingWhitespaces(true);
            settings.setIgnoreTrailingWhitespaces(true);
            settings.setLineSeparatorDetectionEnabled(true);
            // A column longer than 1000000 characters or a row wider than 10000 columns makes the
            // parser raise an error instead of reading it.
            settings.setMaxCharsPerColumn(1000000);
            settings.setMaxColumns(10000);
            // The parser reads ahead on its own thread, which is why the parser must be stopped
            // after use, as parse and the duplicate check in init do.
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

            // This fresh CsvFormat replaces the one inside settings, so the comment setting is
            // repeated on it; csv keeps this format's default delimiter.
            CsvFormat csvFormat = new CsvFormat();
            csvFormat.setComment('\0');

            // For txt, only the first character is used, so a delimiter of "||" parses with '|'; a
            // blank delimiter fails with ValEx before any file is opened.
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


    private void init() {

        // The parser is built first, so a txt format without a delimiter is rejected before the
        // file is touched.
        this.parser = createParser(format, delimiter);

        try {
            if (file != null) {
                // The BOM test opens its own stream, so the reader created next still starts at
                // byte zero.
                utfBomMarkPresent = isUTF8File(file);
            }

            inputReader = initReader();

            // Skip the BOM character
            if (utfBomMarkPresent) {
                // The UTF-8 reader decodes the three BOM bytes into a single character, so one
                // read() drops it and the first header name does not begin with it.
                inputReader.read();
            }
            parser.beginParsing(inputReader);
        } catch (Exception e) {
            throw SysEx.handle(e);
        }

        // The first row is the header; on empty input parseNext returns null and fields stays the
        // empty list set at declaration.
        String header[] = parser.parseNext();
        if (header != null) {
            // The counter only advances for blank headers, so a header of "a", "", "b", "" yields
            // a, BlankColumn0, b, BlankColumn1.
            AtomicInteger fieldNum = new AtomicInteger();

            fields = Arrays.asList(header).stream().map(
                    field -> {
                        if (Dtils.isBlank(field))
                            return new Field("BlankColumn" + fieldNum.getAndIncrement());
                        else
                            return new Field(field);
                    }
            )
            .collect(Collectors.toList());
        }

        try {
            // The source label is the file's absolute path, or "Csv Input Stream" for stream
            // input; on a RuntimeException the parser is stopped before rethrowing, so its
            // read-ahead thread is not left running.
            Dtils.ensureNoDuplicates((file == null ? "Csv Input Stream" : file.getAbsolutePath()), fields);
        } catch (RuntimeException e) {
            parser.stopParsing();
            throw e;
        }
    }

    /**
     * For stream input, returns the reader the constructor set; otherwise opens the file as UTF-8
     * and wraps an open failure in SystemException.
     */
    private Reader initReader() {
        if (inputReader != null) {
            return inputReader;
        }

        try {
            return new InputStreamReader(new FileInputStream(file), "UTF-8");
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            throw new SystemException("Exception while reading file " + file, e);
        }
    }


    /**
     * Returns true only when the first three bytes are EF BB BF, the UTF-8 byte order mark; a
     * shorter file reads -1 and returns false, and any exception is printed and also yields false.
     */
    private boolean isUTF8File(File file) {

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            if (stream.read() != 0xEF)
                return false;
            if (stream.read() != 0xBB) {
                return false;
            }
            if (stream.read() != 0xBF) {
                return false;
            }
        } catch (Exception io) {
            io.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(stream);
        }
        return true;

    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * Built on the first call and reused afterwards.
     */
    public List<String> getFieldNames () {
        if (fieldNames == null) {
            fieldNames = fields.stream().map(field -> field.getName()).collect(Collectors.toList());
        }

        return fieldNames;
    }

    public void parse(Consumer<CsvRecord> recordConsumer) {
        parse(rec -> {
            recordConsumer.accept(rec);
            return true;
        });
    }

    public void parse(Consumer<CsvRecord> recordConsumer, Runnable readingDoneHandler) {
        parse(rec -> {
            recordConsumer.accept(rec);
            return true;
        }, readingDoneHandler);
    }

    public void parse(Function<CsvRecord, Boolean> recordConsumer) {
        parse(recordConsumer, null);
    }

    /**
     * The handler runs on every normal exit: end of input, a stop request, a consumer returning
     * false, or the maxRows limit. It does not run when an exception escapes.
     */
    public void parse(Function<CsvRecord, Boolean> recordConsumer, Runnable readingDoneHandler) {
        try {
            String row[] = null;
            int rowNum = 0;
            while ((row = parser.parseNext()) != null) {
                // Yields once per row, so a long read on this thread gives others a turn.
                Thread.yield();
                // The row already fetched is dropped, not delivered, when a stop has been
                // requested.
                if (stopParsing) {
                    parsingIncomplete = true;
                    break;
                }

                CsvRecord record = null;
                // For a single-column file, a row that parses to no values still becomes a
                // one-cell record holding null, so its width matches the header.
                if (row.length == 0 && fields.size() == 1) {
                    record = new CsvRecord(Dtils.listOf((String) null));
                } else {
                    record = new CsvRecord(Arrays.asList(row));
                }

                // A consumer returning null makes the unboxing throw, and that exception goes
                // through SysEx.handle like any other.
                Boolean continueReading = recordConsumer.apply(record);

                // rowNum counts delivered records; with maxRows 3 the loop breaks right after the
                // third consumer call, even when more rows remain.
                rowNum ++;
                if (!continueReading || (maxRows > 0 && rowNum >= maxRows)) {
                    parsingIncomplete = true;
                    setReadingDone(true);
                    break;
                }
            }

            setReadingDone(true);

            if (readingDoneHandler != null) {
                readingDoneHandler.run();
            }

        } catch (Exception e) {
            throw SysEx.handle(e);
        } finally {
            // Stops the parser on every exit, including exceptions, so its reading thread and
            // input end here.
            parser.stopParsing();
        }
    }


    /**
     * Returns at once after scheduling; the Job's run method drives parse, and the given consumer
     * is called on the job's thread.
     */
    public void parseAsync(Function<CsvRecord, Boolean> recordConsumer, Runnable readingDoneHandler) {

        Job job = new Job("Reading Csv File " + file) {

            @Override
            protected IStatus run(IProgressMonitor monitor) {

                monitor.beginTask("Reading contents", 1);
                // Counts only the records the consumer accepted; it drives the progress text and
                // yieldSleep.
                AtomicLong count = new AtomicLong();

                parse(record -> {
                    // Cancelling sets stopParsing as well as returning false, so the parse loop
                    // marks the read incomplete and still runs the readingDoneHandler.
                    if (monitor.isCanceled()) {
                        stopParsing = true;
                        return false;
                    }

                    boolean continueReading = recordConsumer.apply(record);
                    if (!continueReading) {
                        stopParsing = true;
                        return false;
                    }

                    // With count 20000 this shows "So far read 20000 Records...".
                    if (count.incrementAndGet() % 10000 == 0) {
                        monitor.subTask("So far read " + (count.get()) + " Records...");
                    }

                    yieldSleep(count);

                    return true;
                }, readingDoneHandler);

                // OK_STATUS is returned whether the read finished, was cancelled or was stopped by
                // the consumer.
                return Status.OK_STATUS;
            }
        };

        job.setPriority(Job.LONG);
        job.setUser(true);
        Utils.scheduleJob(job);
    }


    // Pauses periodically so background reading does not starve other work; longer pauses for larger files
    private void yieldSleep(AtomicLong count) {
        // Sleeps only at multiples of 10,000: at 1,200,000 records that is 400 ms per 10,000, at
        // 600,000 it is 200 ms, and at 30,000 it is 100 ms.
        if (count.get() > 1000000) {
            if (count.get() % 10000 == 0)
                Dtils.sleepMs(400);
        } else if (count.get() > 500000) {
            if (count.get() % 10000 == 0)
                Dtils.sleepMs(200);
        } else {
            if (count.get() % 10000 == 0)
                Dtils.sleepMs(100);
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * This can be called right after construction to release the file once only the header is
     * needed, as the static getFieldNames does; nulling the reader makes a second call only set
     * the flag.
     */
    public void stopParsing() {
        this.stopParsing = true;

        // Just in case parsing was not started and file was not closed.
        if (this.inputReader != null) {
            IOUtils.closeQuietly(this.inputReader);
            this.inputReader = null;
        }
    }

    public boolean isParsingIncomplete() {
        return parsingIncomplete;
    }

    public boolean isReadingDone() {
        return readingDone;
    }

    /**
     * parse sets this to true itself when it ends.
     */
    public CsvReader setReadingDone(boolean readingDone) {
        this.readingDone = readingDone;
        return this;
    }

    public int getMaxRows() {
        return maxRows;
    }

    /**
     * The value is read on each row, so it must be set before parse starts to cap the whole read.
     */
    public CsvReader setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        return this;
    }

    /**
     * Returns an empty list for a blank path or a missing file; otherwise it reads only the header
     * and closes the input before returning the names.
     */
    public static List<String> getFieldNames(String path) {
        if (Dtils.isBlank(path))
            return new ArrayList<>();

        if (!new File(path).exists())
            return new ArrayList<>();

        CsvReader reader = new CsvReader(new File(path));
        reader.stopParsing();
        return reader.getFieldNames();
    }

    /**
     * Reads every remaining row synchronously into memory; the header names are taken before
     * parsing so the CsvContent is built with its columns.
     */
    public static CsvContent read (File file) {
        CsvReader reader = new CsvReader(file);
        CsvContent content = new CsvContent(reader.getFieldNames());
        reader.parse (rec -> {
            content.add(rec);
            return true;
        });

        return content;
    }

}
