/*
 * Handles a failed dataload by logging it, stamping the run's completion time and recording the
 * error. When the state has a run file, the error goes into the RunMonitor. Otherwise
 * createBasicRunFile writes a minimal JSON run file. Exceptions other than BusinessException are
 * also sent to RemoteLogger, and a banner with the message ends the log output.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.logging.RemoteLogger;
import com.raldefen.dataloader.model.DataloadConfig;
import com.raldefen.dataloader.model.DataloadState;
import com.google.common.base.Throwables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloadExceptionHandlerImpl implements DataloadExceptionHandler {

    /**
     * The logger is named after the interface, so these entries appear under
     * DataloadExceptionHandler rather than this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataloadExceptionHandler.class);

    @Override
    public void handleException(DataloadConfig config, DataloadState state, Throwable e) {
        logger.error("Exception while executing the dataload with config " + config, e);

        // Skipped when the state holds no run object, so only the run file or monitor records the
        // failure time then.
        if (state.getDataloadRun() != null) {
            state.getDataloadRun().setCompleted_at(ZonedDateTime.now());
        }

        RunMonitor progressMonitor = state.getMinitor();

        // Whether a run file exists decides the path. The monitor has its task cleared and is
        // marked completed with error status, and the stack trace is stored as a one-element list.
        if (state.getDataloadRunFile() != null) {
            progressMonitor.setTask(null);
            progressMonitor.setCompletedAt();
            progressMonitor.setStatusError();
            progressMonitor.setMessage(e.getMessage());
            progressMonitor.setStackTrace(Dtils.listOf(Throwables.getStackTraceAsString(e)));
            progressMonitor.setDataload(state.getDataload());
        } else {
            this.createBasicRunFile(config, e);
        }

        // Do not report business exceptions.
        if (!(e instanceof BusinessException)) {
            // The remote call goes through Dtils.runQuietly, and the message is prefixed so remote
            // entries can be told apart.
            Dtils.runQuietly(() -> new RemoteLogger().error("Exception while running the dataload - " + e.getMessage(), e));
        }

        Dtils.sleepMs(100);
        logger.error("#####################################################################");
        logger.error("");
        logger.error("Error: " + e.getMessage());
        logger.error("");
        logger.error("#####################################################################");
    }

    /**
     * Rewrites status, message, stacktrace and completed_at in the run file and keeps its other
     * keys. Without a configured URL it uses ./raldefen-dataload-run.json. Any failure here is
     * only logged and never thrown.
     */
    protected void createBasicRunFile(DataloadConfig config, Throwable e) {
        File runFile = new File(Dtils.firstNotBlank(config.getDataloadRunUrl(), "./raldefen-dataload-run.json"));
        Map<String, Object> runInfo = null;
        try {
            if (runFile.exists()) {
                // An existing file is parsed as a map so its other keys survive. If parsing yields
                // null, an empty map is used instead.
                runInfo =
                        JsonMapper.INSTANCE.toObject(FileUtils.readFileToString(runFile, StandardCharsets.UTF_8));
            }
            if (runInfo == null) {
                runInfo = new HashMap<>();
            }
            runInfo.put("status", RunStatus.error.toString());
            runInfo.put("message", e.getMessage());
            runInfo.put("stacktrace", Dtils.listOf(Throwables.getStackTraceAsString(e)));
            runInfo.put("completed_at", ZonedDateTime.now());
            // Writes the merged map back to the same path, replacing the file's previous content.
            JsonMapper.INSTANCE.toJson(runFile, runInfo);
        } catch (Exception ex) {
            // The original exception is the one being handled, so a failure here is logged and not
            // thrown.
            logger.error("Exception while writing error run file", ex);
        }
    }
}
