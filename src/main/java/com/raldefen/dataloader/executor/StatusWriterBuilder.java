/*
 * Builds the status writer for one step. If the step's status config enables status output, it
 * works out a CSV file location, opens a FileStatusWriter on it and records the file's absolute
 * path on the step; if not, it returns a no-op writer. build attaches the status config to the
 * step before calling initStatusFile, because initStatusFile reads that config back through
 * step.getStatus(). isSfdcBulkApi decides the boolean flag passed to the writer.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.PathBuilder;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.dataloader.dao.DataReader;
import com.raldefen.dataloader.dao.NopStatusWriter;
import com.raldefen.dataloader.dao.StatusWriter;
import com.raldefen.dataloader.dao.WriterConfig;
import com.raldefen.dataloader.dao.csv.FileStatusWriter;
import com.raldefen.dataloader.dao.sfdc.SfdcStepSource;
import com.raldefen.dataloader.model.DataloadState;

import java.io.File;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;

public class StatusWriterBuilder {
    /**
     * The placeholder matches the "step.index" parameter that initStatusFile adds to its
     * PathBuilder, so each step gets its own default file name.
     */
    public static final String STATUS_DEFAULT_FILE = "dataload-run-status-step${step.index}.csv";

    public StatusWriter build(DataloadState state, DataloadStep step, DataReader reader) {
        StepSource status = step.getStatus();
        if(status==null) {
            status = new StepSource();
        }
        if(!status.isCreate_status()) {
            return new NopStatusWriter();
        }
        // Stores the config, possibly newly created, on the step so that initStatusFile, which
        // reads step.getStatus(), never sees null.
        step.setStatus(status);

        File statusFile = initStatusFile(state, step);
        // The flag is the negation of isSfdcBulkApi, so steps using the bulk API get false.
        FileStatusWriter statusWriter = new FileStatusWriter(statusFile,
            !isSfdcBulkApi(step), ZonedDateTime.now());
        statusWriter.initWriter(new WriterConfig());

        step.addStatus_url(statusFile.getAbsolutePath());
        return statusWriter;
    }

    // Method to check whether read/write api is using sfdc bulk api
    private boolean isSfdcBulkApi(DataloadStep step) {
        // For DML steps the input is cast to SfdcStepSource and only its read-bulk flag decides
        // the result; the output is not consulted.
        if(step.getType().isDml()) {
            return ((SfdcStepSource)step.getInput()).isReadBulkApi();
        }
        // Non-DML steps count as bulk only when the output is SFDC and set to write through the
        // bulk API.
        if(step.getOutput()!=null && step.getOutput().isSfdc()) {
            if(((SfdcStepSource)step.getOutput()).isWriteBulkApi()) {
                return true;
            }
        }
        return false;
    }

    protected File initStatusFile(DataloadState state, DataloadStep step) {
        StepSource status = step.getStatus();
        PathBuilder fileBuilder = new PathBuilder()
            .addParam("step.index", step.getIndex());

        // A blank URL, or a file URL with a blank path, falls back to the default name in the
        // directory of the run file.
        if(StringUtils.isBlank(status.getUrl())
            || status.getUrlObj().isFile() && StringUtils.isBlank(status.getUrlObj().getPath())) {
            return fileBuilder
                .setParent(state.getDataloadRunFile().getParent()).setPath(STATUS_DEFAULT_FILE)
                .buildFile();
        }

        Url url = status.getUrlObj();
        if(url.isFile()) {
            // A file path not ending in ".csv" is treated as a directory, so "/out/status"
            // resolves to a file named by the default template inside it; a path ending in ".csv"
            // is used as the file itself.
            if(!url.getPath().endsWith(".csv")) {
                return fileBuilder.setParent(url.getPath()).setPath(STATUS_DEFAULT_FILE)
                    .buildFile();
            } else {
                return fileBuilder.setPath(url.getPath())
                    .buildFile();
            }
        }

        // Any URL that is not a file URL is rejected.
        throw new BusinessException("Status writer supports only file urls ["+status.getUrl()+"]");
    }
}
