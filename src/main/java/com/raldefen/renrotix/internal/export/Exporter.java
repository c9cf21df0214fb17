/*
 * Writes a list of records to a chosen destination in a chosen format, as set in an ExportOptions.
 * The three-argument export sends Google Sheets targets and Excel file targets to their own stream
 * writers. Every other case builds a DataExporter over either an in-memory buffer or a file
 * stream. Each path gets its records from getRecords, which runs the supplier through
 * Utils.syncExec, then reports one unit of progress per record and stops early if the monitor is
 * cancelled. Text kept in memory is returned in the response and, for clipboard targets, also
 * copied to the clipboard.
 */
package com.raldefen.renrotix.internal.export;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.model.json.JsonExportOptions;
import com.brsanthu.dataexporter.model.json.JsonExporter;
import com.brsanthu.dataexporter.output.csv.CsvExportOptions;
import com.brsanthu.dataexporter.output.csv.CsvExporter;
import com.brsanthu.dataexporter.output.html.HtmlExportOptions;
import com.brsanthu.dataexporter.output.html.HtmlExporter;
import com.brsanthu.dataexporter.output.text.TextExportOptions;
import com.brsanthu.dataexporter.output.text.TextExporter;
import com.brsanthu.dataexporter.output.texttable.TextTableExportOptions;
import com.brsanthu.dataexporter.output.texttable.TextTableExportStyle;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.brsanthu.dataexporter.output.wiki.WikiExporter;
import com.brsanthu.dataexporter.output.xml.XmlExportOptions;
import com.brsanthu.dataexporter.output.xml.XmlExporter;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.excel.ExcelOptions;
import com.raldefen.common.excel.ExcelStreamWriter;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.GsheetStreamWriter;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.renrotix.internal.dataaccounts.RenrotixGauthService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class Exporter {

    /**
     * Shared single instance; the private constructor keeps callers to this one.
     */
    public static Exporter instance = new Exporter();

    private Exporter() {
    }

    public ExportResponse export(ExportOptions eoptions, IProgressMonitor monitor) {
        return export(eoptions, false, monitor);
    }

    /**
     * Asks for in-memory output, so for other targets no file is opened and the rendered text is
     * returned. Gsheet and Excel-file targets still go to their own writers, whose responses are
     * built without setting text.
     */
    public String exportToString(ExportOptions eoptions, IProgressMonitor monitor) {
        return export(eoptions, true, monitor).getText();
    }

    /**
     * Any Throwable from any path, including the Gsheet and Excel writers, is rethrown as a
     * SystemException with the cause's message added to the text.
     */
    public ExportResponse export(ExportOptions eoptions, boolean returnText, IProgressMonitor monitor) {
        OutputStream os = null;
        try {
            ExportTarget target = eoptions.getTarget();
            ExportFormat format = eoptions.getFormat();
            if (target.isGsheet()) {
                return exportToGsheet(eoptions, monitor);
            }
            // Excel goes to the Excel writer only for file targets; Excel sent to the clipboard or
            // returned as text reaches the switch below, matches no case, and keeps the default
            // CSV exporter.
            if (target.isFile() && format.isExcel()) {
                return exportToExcel(eoptions, monitor);
            }

            String file = eoptions.getFile();
            ExportResponse resp = new ExportResponse();
            // Clipboard targets and text requests are buffered in memory; otherwise the file
            // stream is opened here, before any record is fetched.
            if (eoptions.getTarget().isClipboard() || returnText) {
                os = new ByteArrayOutputStream();
            } else {
                os = new FileOutputStream(file);
            }
            // Library-default CSV exporter, kept for any format that no case of the switch
            // replaces.
            DataExporter exporter = new CsvExporter(os);
            switch (format) {
                case CSV:
                case TSV:
                    CsvExportOptions csvOptions = new CsvExportOptions();
                    csvOptions.setStrictQuoting(false);
                    // TSV uses the same CSV writer, with a tab in place of the comma.
                    csvOptions.setDelimiter(format == ExportFormat.TSV ? "\t" : ",");
                    exporter = new CsvExporter(csvOptions, os);
                    break;
                case HTML:
                    HtmlExportOptions options = new HtmlExportOptions();
                    options.setPrettyPrint(true);
                    exporter = new HtmlExporter(options, os);
                    break;
                case JSON:
                    JsonExportOptions jsonOptions = new JsonExportOptions();
                    jsonOptions.setPrettyPrint(true);
                    exporter = new JsonExporter(jsonOptions, os);
                    break;
                case TEXT:
                    TextExportOptions textOptions = new TextExportOptions();
                    // A blank delimiter falls back to tab: "" gives "\t", while "|" is used as
                    // given.
                    textOptions.setDelimiter(Dtils.isBlank(eoptions.getDelimiter()) ? "\t" : eoptions.getDelimiter());
                    exporter = new TextExporter(textOptions, os);
                    break;
                case TEXT_TABLE:
                    TextTableExportOptions textTableOptions = new TextTableExportOptions();
                    textTableOptions.setStyle(TextTableExportStyle.CLASSIC);
                    exporter = new TextTableExporter(textTableOptions, os);
                    break;
                case WIKI:
                    exporter = new WikiExporter(os);
                    break;
                case XML:
                    XmlExportOptions xmlOptions = new XmlExportOptions();
                    xmlOptions.setPrettyPrint(true);
                    exporter = new XmlExporter(xmlOptions, os);
                    break;
                default:
            }

            // These settings apply to whichever exporter the switch picked, so they must come
            // after it.
            exporter.getOptions().setPrintHeaders(eoptions.isIncludeHeader());
            exporter.getOptions().setLineSeparator(eoptions.getLineSeparator());

            // Fields with no width get 50; column order follows field order, which each row below
            // also follows.
            List<StringColumn> columns = eoptions.getFields().stream().map(
                    c -> new StringColumn(c.getName(), c.getWidth() == null ? 50 : c.getWidth())).collect(
                    Collectors.toList());

            exporter.addColumns(columns.toArray(new StringColumn[columns.size()]));
            List<Record> records = getRecords(eoptions);
            monitor.beginTask("Exporting records to " + format + " file " + file, records.size());
            for (Record rec : records) {
                if (monitor.isCanceled()) {
                    break;
                }
                // Each value is looked up in the record by field name and turned into a string by
                // TypeUtils, giving one cell per column.
                Object[] row = eoptions.getFields().stream().map(fld -> TypeUtils.toString(rec.get(fld.getName())))
                        .collect(Collectors.toList()).toArray();
                exporter.addRow(row);
                monitor.worked(1);
            }

            // When no row was added, startExporting is called here before finishExporting; when
            // rows are present, this method does not call it.
            if (records.isEmpty()) {
                exporter.startExporting();
            }
            exporter.finishExporting();
            os.flush();

            String text = null;
            if (eoptions.getTarget().isClipboard() || returnText) {
                // The exporters write UTF-8. The trailing line separator is
                // dropped.
                text = new String(((ByteArrayOutputStream) os).toByteArray(), StandardCharsets.UTF_8)
                        .replaceAll("[\\r\\n]+$", "");
                // Effectively final copy of text, so the lambda below can capture it.
                String ftext = text;
                if (eoptions.getTarget().isClipboard()) {
                    // The clipboard copy goes through Utils.syncExec, like the record fetch.
                    Utils.syncExec(() -> Utils.copyToClipboard(ftext));
                }
            }

            // The finally block closes the stream again, and is the only close when an earlier
            // step throws.
            os.close();

            // Text stays null for file output.
            resp.setText(text);
            return resp;
        } catch (Throwable e) {
            throw new SystemException("Exception while exporting records. " + e.getMessage(), e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * With no supplier, the result is an empty list and the export still runs with zero rows.
     */
    private List<Record> getRecords(ExportOptions eoptions) {
        if (eoptions.getRecordsSupplier() == null) {
            return new ArrayList<>();
        }

        // Records are fetched on the UI thread
        List<Record> records = new ArrayList<>();
        // The list is created outside the lambda and filled inside it, because a lambda cannot
        // assign to a local variable.
        Utils.syncExec(() -> records.addAll(eoptions.getRecordsSupplier().get()));
        return records;
    }

    /**
     * The Excel writer is built, on the target file, before the records are fetched. The finally
     * block closes it when fetching or writing fails and when the monitor is cancelled. A
     * cancelled run keeps the records written up to that point.
     */
    private ExportResponse exportToExcel(ExportOptions options, IProgressMonitor monitor) {
        // Use excel writer to write file
        ExcelOptions excelOptions = new ExcelOptions();
        excelOptions.setTrimToMaxLength(options.isTrimToMaxLength());

        ExcelStreamWriter writer = new ExcelStreamWriter(new File(options.getFile()), options.getExcelSheetName(),
                options.getFields(), excelOptions);

        try {
            List<Record> records = getRecords(options);
            monitor.beginTask("Exporting records to Excel file " + options.getFile(), records.size());

            for (Record record : records) {
                if (monitor.isCanceled()) {
                    break;
                }
                writer.write(record);
                monitor.worked(1);
            }
        } finally {
            writer.close();
        }
        return new ExportResponse();

    }

    /**
     * A blank URL creates a new spreadsheet titled "Renrotix Export - " plus the first non-blank
     * of gsheet title, title or "Renrotix Export", e.g. title "Accounts" gives "Renrotix Export -
     * Accounts". The sheet name falls back the same way without the prefix.
     */
    private ExportResponse exportToGsheet(ExportOptions options, IProgressMonitor monitor) {
        // Get credentials
        GoogleCreds creds = RenrotixGauthService.instance.getCredentials(options.getGoogleAccount());

        // Create sheet if sheet url not specified
        String url = Dtils.isNotBlank(options.getGsheetUrl())
                ? options.getGsheetUrl()
                : GsheetUtils.createGsheet(creds, "Renrotix Export - "
                        + Dtils.firstNotBlank(options.getGsheetTitle(), options.getTitle(), "Renrotix Export"));

        // Use Gsheet writer to write file
        GsheetStreamWriter writer = new GsheetStreamWriter(creds, url,
                Dtils.firstNotBlank(options.getGsheetName(), options.getTitle(), "Renrotix Export"),
                options.getFields(), true);

        // Records are fetched only after any new spreadsheet has been created, so a spreadsheet is
        // created even when no records are exported.
        List<Record> records = getRecords(options);
        monitor.beginTask("Exporting records to Gsheet", records.size());

        for (Record record : records) {
            // On cancel, the records already written stay in the sheet, and the writer is still
            // closed below.
            if (monitor.isCanceled()) {
                break;
            }
            writer.write(record);
            monitor.worked(1);
        }
        writer.close();

        // The response carries the writer's URL, which also covers a spreadsheet created above.
        return new ExportResponse().setGsheetUrl(writer.getUrl());
    }

}
