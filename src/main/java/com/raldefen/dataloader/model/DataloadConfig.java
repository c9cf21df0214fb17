/*
 * Holds the run settings: dataload and run URLs, the loop and dry-run flags, and the path of an
 * options file. The setters return this so calls can be chained. initGlobalOptions turns the
 * options file into the static globalOptions, which the no-argument RemoteLogger reads when it is
 * built. It has to run first for loaded options to take effect there.
 */
package com.raldefen.dataloader.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadOptions;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataloadConfig {

    private static final Logger logger = LoggerFactory.getLogger(DataloadConfig.class);

    /**
     * This static is mutable and shared across the process. It starts as defaults and is replaced
     * wholesale only when an options file parses.
     */
    public static DataloadOptions globalOptions = new DataloadOptions();

    private String dataloadUrls;

    private String dataloadRunUrl;

    private boolean runInLoop;

    private boolean dryRun;

    private String optionsUrl;

    public String getDataloadUrls() {
        return dataloadUrls;
    }

    public DataloadConfig setDataloadUrls(String dataloadFile) {
        this.dataloadUrls = dataloadFile;
        return this;
    }

    public String getDataloadRunUrl() {
        return dataloadRunUrl;
    }

    public DataloadConfig setDataloadRunUrl(String dataloadRunFile) {
        this.dataloadRunUrl = dataloadRunFile;
        return this;
    }

    public boolean isRunInLoop() {
        return runInLoop;
    }

    public DataloadConfig setRunInLoop(boolean runInLoop) {
        this.runInLoop = runInLoop;
        return this;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public DataloadConfig setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
        return this;
    }

    public String getOptionsUrl() {
        return optionsUrl;
    }

    public DataloadConfig setOptionsUrl(String optionsUrl) {
        this.optionsUrl = optionsUrl;
        return this;
    }

    /**
     * A blank path or a missing file leaves globalOptions as it was, so calling this more than
     * once is harmless.
     */
    public void initGlobalOptions() {
        if (Dtils.isBlank(optionsUrl)) {
            return;
        }

        File file = new File(optionsUrl);
        if (!file.exists()) {
            return;
        }

        try {
            globalOptions = JsonMapper.INSTANCE.toObject(file, DataloadOptions.class);
            // With cleanup set, the file is deleted after it is read. A later call then finds no
            // file and keeps the options already loaded.
            if (globalOptions.isCleanup()) {
                Dtils.deleteFileQuietly(file);
            }
        } catch (Exception e) {
            // Parse errors are logged and swallowed, and globalOptions keeps its previous value.
            logger.warn("Exception while loading the Dataload options file " + optionsUrl, e);
        }
    }

}
