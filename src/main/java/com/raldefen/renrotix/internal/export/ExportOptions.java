/*
 * Carries the settings of one export: what to export (title, fields and a records supplier) and
 * how and where (format, target, file, delimiter, line separator, header, Excel and Gsheet
 * settings). Each setter returns this, so ExportManager builds an instance in one chained
 * expression before handing it to Exporter. The fields list and supplier are stored by reference
 * as given.
 */
package com.raldefen.renrotix.internal.export;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.dataloader.common.model.DataAccount;

import java.util.List;
import java.util.function.Supplier;

public class ExportOptions {

    /**
     * Null unless set; ExportManager sets it only for file targets.
     */
    private String file;

    private String title;

    private List<Field> fields;

    /**
     * Held uncalled here; ExportManager never invokes it either, leaving that to the code that
     * reads these options.
     */
    private Supplier<List<Record>> recordsSupplier;

    /**
     * Defaults are a CSV file with a header row; exportGsheet never sets a format, so Gsheet
     * exports keep CSV here.
     */
    private ExportFormat format = ExportFormat.CSV;
    private ExportTarget target = ExportTarget.file;

    /**
     * Null unless set; no delimiter is chosen here, even for CSV or TSV.
     */
    private String delimiter;

    private LineSeparatorType lineSeparator = LineSeparatorType.NATIVE;

    //Header
    private boolean includeHeader = true;

    // Excel options
    private String excelSheetName;
    /**
     * Defaults to add_sheet, but export in ExportManager calls setExcelMode for every format and
     * passes null for the non-Excel ones, replacing this default.
     */
    private ExcelMode excelMode = ExcelMode.add_sheet;
    private boolean trimToMaxLength = false;

    /**
     * Null unless set; exportGsheet sets only the Google account, and the sheet URL comes back in
     * ExportResponse instead.
     */
    private String gsheetUrl;
    private String gsheetTitle;
    private String gsheetName;

    private DataAccount googleAccount;

    public String getGsheetUrl() {
        return gsheetUrl;
    }

    public ExportOptions setGsheetUrl(String gsheetUrl) {
        this.gsheetUrl = gsheetUrl;
        return this;
    }

    public String getGsheetTitle() {
        return gsheetTitle;
    }

    public ExportOptions setGsheetTitle(String gsheetTitle) {
        this.gsheetTitle = gsheetTitle;
        return this;
    }

    public String getGsheetName() {
        return gsheetName;
    }

    public ExportOptions setGsheetName(String gsheetName) {
        this.gsheetName = gsheetName;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ExportOptions setTitle(String exportTitle) {
        title = exportTitle;
        return this;
    }

    public List<Field> getFields() {
        return fields;
    }

    public ExportOptions setFields(List<Field> fields) {
        this.fields = fields;
        return this;
    }

    public Supplier<List<Record>> getRecordsSupplier() {
        return recordsSupplier;
    }

    public ExportOptions setRecordsSupplier(Supplier<List<Record>> recordsSupplier) {
        this.recordsSupplier = recordsSupplier;
        return this;
    }

    public ExportFormat getFormat() {
        return format;
    }

    public ExportOptions setFormat(ExportFormat format) {
        this.format = format;
        return this;
    }

    public ExportTarget getTarget() {
        return target;
    }

    public ExportOptions setTarget(ExportTarget target) {
        this.target = target;
        return this;
    }

    public String getFile() {
        return file;
    }

    public ExportOptions setFile(String file) {
        this.file = file;
        return this;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public ExportOptions setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public LineSeparatorType getLineSeparator() {
        return lineSeparator;
    }

    public ExportOptions setLineSeparator(LineSeparatorType lineSeparator) {
        this.lineSeparator = lineSeparator;
        return this;
    }

    public boolean isIncludeHeader() {
        return includeHeader;
    }

    public ExportOptions setIncludeHeader(boolean exportFieldNames) {
        this.includeHeader = exportFieldNames;
        return this;
    }

    public String getExcelSheetName() {
        return excelSheetName;
    }

    public ExportOptions setExcelSheetName(String excelSheetName) {
        this.excelSheetName = excelSheetName;
        return this;
    }

    public ExcelMode getExcelMode() {
        return excelMode;
    }

    public ExportOptions setExcelMode(ExcelMode excelMode) {
        this.excelMode = excelMode;
        return this;
    }

    public boolean isTrimToMaxLength() {
        return trimToMaxLength;
    }

    public ExportOptions setTrimToMaxLength(boolean trimToMaxLength) {
        this.trimToMaxLength = trimToMaxLength;
        return this;
    }

    public DataAccount getGoogleAccount() {
        return googleAccount;
    }

    public ExportOptions setGoogleAccount(DataAccount googleAccount) {
        this.googleAccount = googleAccount;
        return this;
    }
}
