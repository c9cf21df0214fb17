/*
 * Turns a step's raw input and output configs into typed step sources bound to data sources, and
 * closes those data sources when the step ends. initialize validates first; validation builds
 * typed copies only to check them and then discards them. It then replaces the step's input and
 * output with typed copies that carry their mode and data source, and finally copies attachment
 * settings between the two sides. File URLs get a fresh FileDataSource on every call. Other URLs
 * look up the dataload's data source by type and name, build it on first use and store it back, so
 * later steps reuse the built instance. close looks up the same type and name to close them.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.dataloader.dao.csv.FileDataSource;
import com.raldefen.dataloader.dao.csv.FileStepSource;
import com.raldefen.dataloader.dao.gsheet.GsheetStepSource;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.model.DataloadState;
import com.raldefen.dataloader.utils.DataloaderUtils;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StepSourceInitializer {

    /**
     * Used only to initialize non-file data sources the first time a step needs them.
     */
    private DataSourceBuilder dsBuilder;

    public StepSourceInitializer(DataSourceBuilder dsBuilder) {
        this.dsBuilder = dsBuilder;
    }

    public void initialize(DataloadState state, DataloadStep step) {
        validate(step);
        // Input goes first: getOutputFile reads the sobject of the typed input, which exists
        // only after the typed input has been stored.
        initializeInputStepSource(state, step);
        initializeOutputStepSource(state, step);
        copyAttachmentProps(step);
    }

    /**
     * Export-SOQL steps copy settings from output to input, and import steps copy from input to
     * output. If a type were both, the import direction runs second and wins. A blank value on the
     * source side never overwrites the target.
     */
    private void copyAttachmentProps(DataloadStep step) {
        StepSource copyFrom = null, copyTo = null;
        if(step.getType().isExportSoql()) {
            copyFrom = step.getOutput();
            copyTo = step.getInput();
        }
        if(step.getType().isImportType()) {
            copyFrom = step.getInput();
            copyTo = step.getOutput();
        }
        // Other step types, or a step missing either side, are left untouched.
        if(copyFrom==null || copyTo==null) {
            return;
        }
        List<String> props = Dtils.listOf("attachments_file_format",
            "attachments_folder", "attachments_folder_account_id",
            "attachments_folder_account_name", "attachments_folder_type");
        for(String prop : props) {
            if(Dtils.isNotBlank(copyFrom.getString(prop))) {
                copyTo.setString(prop, copyFrom.getString(prop));
            }
        }
    }

    public void close(DataloadState state, DataloadStep step) {
        closeDataSource(state, step.getInput());
        closeDataSource(state, step.getOutput());
    }

    private void closeDataSource(DataloadState state, StepSource source) {
        if(source==null) {
            return;
        }
        Dataload dataload = state.getDataload();

        if(dataload.isDataSourceExists(source.getType(), source.getName())) {
            DataSource ds = dataload.getDataSource(source.getType(), source.getName());
            // runQuietly suppresses a failing close, so a failure closing the input does not stop
            // close() from closing the output.
            Dtils.runQuietly(() -> ds.close());
        }
    }

    public void validate(DataloadStep step) {
        validateInputStepSource(step);
        validateMapping(step);
        validateOutputStepSource(step);
    }

    private void validateMapping(DataloadStep step) {
        if(!step.getType().isMappingApplicable()) {
            // Validation changes the step here: any mapping on a step type that does not use one
            // is discarded.
            step.setMapping(null);
        }
    }

    private void validateInputStepSource(DataloadStep step) {
        Dtils.checkNotNull("Input is required for "+step, step.getInput());

        // The typed copy exists only for validation; the step keeps its untyped input until
        // initializeInputStepSource replaces it.
        StepSource input = createTypedStepSource(step.getInput());
        input.setMode(StepSourceMode.input);
        input.validate(step.getType());
    }

    private void validateOutputStepSource(DataloadStep step) {
        if(!step.getType().isOutputApplicable()) {
            // An output given for a type that takes none is an error; an absent one is accepted.
            if(step.getOutput()!=null) {
                throw new BusinessException("Output is not applicable for "+step);
            } else {
                return;
            }
        }
        // An export step with no output gets its default output at initialization.
        if(step.getOutput()==null && step.getType().isExportType()) {
            return;
        }
        StepSource output = createTypedStepSource(step.getOutput());
        output.setMode(StepSourceMode.output);
        output.validate(step.getType());
    }

    /**
     * Re-maps the config through JSON into the class for its URL kind, checking SFDC, then file,
     * then GSheet; any other kind throws UnsupportedOperationException. The var handler is set
     * explicitly on the new object.
     */
    protected StepSource createTypedStepSource(StepSource source) {
        StepSource newStepSource = null;
        if (source.isSfdc()) {
            newStepSource = (StepSource) JsonMapper.INSTANCE.transform(source, SfdcStepSource.class);
        } else if (source.isFile()) {
            newStepSource = (StepSource) JsonMapper.INSTANCE.transform(source, FileStepSource.class);
        } else if (source.isGSheet()) {
            newStepSource = (StepSource) JsonMapper.INSTANCE.transform(source, GsheetStepSource.class);
        } else {
            throw new UnsupportedOperationException("Typed StepSource is not supported for type "
                + source.getUrl());
        }

        newStepSource.setVarHandler(source.getVarHandler());
        return newStepSource;
    }

    protected void initializeInputStepSource(DataloadState state, DataloadStep step) {
        StepSource input = createTypedStepSource(step.getInput());
        input.setMode(StepSourceMode.input);
        // The data source is resolved from the URL of the original, untyped input.
        input.setDatasource(initAndGetDataSource(state, step.getInput().getUrlObj()));
        step.setInput(input);
    }

    protected void initializeOutputStepSource(DataloadState state, DataloadStep step) {
        if(!step.getType().isOutputApplicable()) {
            return;
        }

        StepSource output = step.getOutput();
        // Export steps without an output get a default file output. Other output-applicable steps
        // without one fail on the next check.
        if(step.getOutput()==null && step.getType().isExportType()) {
            output = createDefaultOutputDataSource(state, step);
        }
        if(output==null) {
            throw new BusinessException("Output configuration is not specified for step ["
                + step + "]");
        }
        output = createTypedStepSource(output);
        output.setMode(StepSourceMode.output);
        output.setDatasource(initAndGetDataSource(state, output.getUrlObj()));
        step.setOutput(output);
    }

    private DataSource initAndGetDataSource(DataloadState state, Url url) {
        // valueOf throws IllegalArgumentException for a URL type with no matching constant, and it
        // runs before the file check, so this applies to file URLs as well.
        DataSourceType type = DataSourceType.valueOf(url.getType());
        String name = url.getName();

        Dataload dataload = state.getDataload();

        // File data sources are created per call and never stored on the dataload.
        if(url.isFile()) {
            return new FileDataSource()
                .setName(name);
        }
        DataSource ds = dataload.getDataSource(type, name);
        // The first step that uses a named source builds it and stores it on the dataload, and
        // later steps get the stored, already initialized instance.
        if(!ds.isInitialized()) {
            ds = dsBuilder.build(state.getMinitor(), state.getDataload().getNetwork(), ds);
            dataload.setDataSource(ds);
        }
        return ds;
    }

    protected StepSource createDefaultOutputDataSource(DataloadState state, DataloadStep step) {
        File outputFile = getOutputFile(state, step);

        StepSource output = new StepSource()
            .setUrl("file://"+outputFile);

        return output;
    }

    protected File getOutputFile(DataloadState state, DataloadStep step) {
        String prefix = "dataload";
        // The name prefix is the input's sobject for SFDC input and "dataload" otherwise. For
        // example, sobject Account gives "Account-export.csv", or "Account-export-" plus a
        // formatted timestamp and ".csv" when the target is a directory.
        if(step.getInput().isSfdc()) {
            prefix = ((SfdcStepSource)step.getInput()).getSobject();
        }
        String defaultFileName = prefix+"-export.csv";
        String fileNameWithTime = prefix+"-export-"
            +DataloaderUtils.PATH_DATETIME_FORMATTER.format(ZonedDateTime.now())+".csv";


        String outputFile = getOutputPath(step);

        if(StringUtils.isBlank(outputFile)) {
            // With no output path, the untimestamped default name goes next to the run file.
            return new File(state.getDataloadRunFile().getParent(), defaultFileName);
        }

        File file = new File(outputFile);
        // An existing directory gets a timestamped file inside it; an existing file is reused
        // as-is, with no path-variable replacement.
        if(file.exists()) {
            if(file.isDirectory()) {
                return new File(file, fileNameWithTime);
            } else {
                return file;
            }
        }
        // Path variables are replaced only for paths that do not exist yet. After replacement, a
        // ".csv" ending means a file, and anything else is treated as a directory that will hold
        // the timestamped file.
        outputFile = DataloaderUtils.replacePathVars(outputFile);
        if(outputFile.endsWith(".csv")) {
            return new File("" + outputFile);
        } else {
            return new File(new File(outputFile), fileNameWithTime);
        }
    }

    protected String getOutputPath(DataloadStep step) {
        // Returns null when there is no output or its URL object is null, which sends
        // getOutputFile to the run-file directory.
        if(step.getOutput()!=null && step.getOutput().getUrlObj()!=null) {
            return step.getOutput().getUrlObj().getPath();
        }
        return null;
    }
}
