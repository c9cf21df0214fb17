/*
 * Works out which fields a dataload step's source or destination exposes, by sending each source
 * to a Salesforce, local file or Google Sheet reader according to its type. getFields is the
 * public entry point, and each private reader starts from an empty list that it keeps when the
 * mode or settings don't apply. Only the Salesforce path needs a live connection;
 * getConnectedConnection finds it by the name part of the source URL and logs in if needed.
 * getSobject uses the same lookup to fetch object metadata for Salesforce sources only.
 */
package com.raldefen.renrotix.internal.dataload.ui.stepeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.excel.ExcelStreamReader;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.FileFormat;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.dataaccounts.DataAccountsService;
import com.raldefen.renrotix.internal.dataaccounts.RenrotixGauthService;
import com.raldefen.renrotix.internal.editor.csveditor.CsvReader;
import com.raldefen.renrotix.internal.editor.csveditor2.CsvOptions;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SfSqlVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class DataSourceHandler {
    /**
     * Throws BusinessException when no connection has this name; a failed login is only logged, so
     * the returned connection can still be disconnected and the error then shows up on first use.
     */
    public Connection getConnectedConnection(String connectionName) {
        Connection conn = ConnectionService.INSTANCE.getConnectionByName(connectionName);
        if (conn == null) {
            throw new BusinessException("Salesforce connection with name [" + connectionName
                    + "] doesn't exist. Please create connection with that name and try again.");
        }

        if (!conn.isConnected()) {
            try {
                // Login runs inside a progress dialog with IProgressMonitor.UNKNOWN as the total,
                // so the monitor shows no percentage.
                Utils.runInProgressDialog("Connecting to " + conn.getName() + "...", IProgressMonitor.UNKNOWN, monitor -> conn.login(monitor));
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return conn;
    }

    /**
     * A null source yields an empty list rather than null, and a type that is not Salesforce, file
     * or Google Sheet raises UnsupportedOperationException; force reaches every reader but only
     * getSfdcFields passes it on, to getSobjectInProgress.
     */
    public List<Field> getFields(DataloadType dlType, StepSourceMode dsMode, StepSource source, boolean force) {
        List<Field> fields = null;

        if (source == null) {
            fields = new ArrayList<>();
        } else if (source.getType().isSfdc()) {
            fields = getSfdcFields(dlType, dsMode, source, force);
        } else if (source.getType().isFile()) {
            fields = getFileFields(dlType, dsMode, source, force);
        } else if (source.getType().isGsheet()) {
            fields = getGsheetFields(dlType, dsMode, source, force);
        } else {
            throw new UnsupportedOperationException("Discovering fields is not supported for source " + source);
        }

        return fields;
    }

    /**
     * SneakyThrows lets checked exceptions from opening, parsing or closing the file leave this
     * method without being declared.
     */
    @SneakyThrows
    private List<Field> getFileFields(DataloadType dlType, StepSourceMode mode, StepSource source, boolean force) {
        List<Field> fields = new ArrayList<>();

        // Output mode, a blank URL or a path that doesn't exist on disk all leave the list empty.
        if (mode.isInput()) {
            if (StringUtils.isNotBlank(source.getUrl())) {
                Url url = source.getUrlObj();
                File file = new File(url.getPath());
                if (file.exists()) {
                    // The format defaults to "auto"; valueOf throws if the stored setting is not a
                    // FileFormat constant name.
                    FileFormat format = FileFormat.valueOf(source.getString("file_format", "auto"));
                    if (format.isAuto()) {
                        format = FileFormat.detectFileFormat(file.getName());
                    }

                    if (format.isExcel()) {
                        String sheetName = source.getString("excel_sheet_name");
                        // An Excel file with no sheet name set returns no fields rather than
                        // reading a default sheet.
                        if (StringUtils.isNotBlank(sheetName)) {
                            try (ExcelStreamReader reader = new ExcelStreamReader(file)) {
                                reader.readSheet(sheetName);
                                fields = reader.getFields();
                            }
                        }
                    } else {
                        // Every non-Excel format, including one detected from the file name, is
                        // read by CsvReader with the configured delimiter; stopParsing in finally
                        // runs even when getFields throws.
                        CsvReader csv = new CsvReader(format, source.getString("file_delimiter"), file, new CsvOptions());
                        try {
                            fields = csv.getFields();
                        } finally {
                            csv.stopParsing();
                        }
                    }
                }
            }
        }

        return fields;
    }

    private List<Field> getGsheetFields(DataloadType dlType, StepSourceMode mode, StepSource source, boolean force) {
        List<Field> fields = new ArrayList<>();

        if (mode.isInput()) {
            if (StringUtils.isNotBlank(source.getUrl())) {
                Url url = source.getUrlObj();
                // The URL's name part selects the Google account whose credentials open the
                // spreadsheet; the sheet URL and tab name come from the step settings.
                DataAccount config = DataAccountsService.instance.getGoogleAccountByName(url.getName());

                Gsheet sheet = new Gsheet(RenrotixGauthService.instance.getCredentials(config.getName(), config.getId()),
                        source.getString("gsheet_url"), source.getString("gsheet_sheet_name"), false);
                // close runs in finally so the sheet is released even when reading the header
                // fails.
                try {
                    fields = sheet.getFields();
                } finally {
                    sheet.close();
                }
            }
        }

        return fields;
    }

    /**
     * True when the step names a values input file; getSfdcFields then blanks every SOQL variable
     * before parsing.
     */
    private boolean hasInputFile(StepSource source) {
        return StringUtils.isNotBlank(source.getString("values_input_file"));
    }

    private List<Field> getSfdcFields(DataloadType dlType, StepSourceMode mode, StepSource source, boolean force) {
        List<Field> fields = new ArrayList<>();

        if (mode.isInput()) {
            // only SOQL is supported, not exact fields
            String soql = source.getString("soql");
            if (StringUtils.isNotBlank(soql)) {
                if (hasInputFile(source)) {
                    // replace variables in the SOQL with empty literals so it can be parsed
                    List<String> vars = Dtils.extractVars(soql);
                    // Each extracted variable is replaced by the literal '' so the statement can
                    // be parsed without the values that would come from the input file.
                    for (String var : vars) {
                        soql = Dtils.replaceVar(soql, var, "''");
                    }
                }

                // The SOQL is first processed by ScriptExecutor against the connected connection
                // and then parsed, so this path opens a connection even in input mode.
                SfSqlVisitor visitor = SfSqlUtils
                        .parse(ScriptExecutor.instance.processSoql(getConnectedConnection(source.getUrlObj().getName()), soql));
                // A parse that finds no SOQL statement keeps the empty list; otherwise each
                // selected field becomes a Field named as the SOQL response names it.
                if (visitor.getSoqlStatements().size() > 0) {
                    fields = visitor.getSelectedFields().stream().map(f -> new Field(f.getSoqlResponseName())).collect(Collectors.toList());
                }
            }
        }

        // Input and output are checked separately, so if a mode reported both, the sobject's
        // fields would replace the SOQL fields.
        if (mode.isOutput()) {
            String sobj = source.getString("sobject");
            if (StringUtils.isNotBlank(sobj)) {
                Connection conn = getConnectedConnection(source.getUrlObj().getName());
                SobjectDetails sobject = conn.getSobjectInProgress(sobj, force);

                // The fields listed depend on dlType; each Salesforce type code is mapped to the
                // generic data type through fromCode and then toDataFieldType.
                fields = sobject.getFields(dlType).stream()
                        .map(sfld -> new Field(sfld.getName(), SfdcFieldType.toDataFieldType(SfdcFieldType.fromCode(sfld.getType()))))
                        .collect(Collectors.toList());
            }
        }

        return fields;
    }

    /**
     * Returns null for a null source, a missing or non-Salesforce type, or a blank sobject
     * setting; otherwise it connects and fetches the metadata without the force flag.
     */
    public SobjectDetails getSobject(DataloadType dlType, StepSourceMode dsMode, StepSource source) {
        if (source != null && source.getType() != null && source.getType().isSfdc()) {
            String sobj = source.getString("sobject");
            if (Dtils.isBlank(sobj)) {
                return null;
            }

            return getConnectedConnection(source.getUrlObj().getName()).getSobjectInProgress(sobj);
        }

        return null;
    }
}
