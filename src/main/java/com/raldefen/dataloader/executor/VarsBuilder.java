/*
 * Builds fresh name-to-value variable maps. Run-level variables cover the run file location, the
 * current date and date-time in UTC, and standard folders under the user's home directory.
 * Step-level variables cover the step's index, name and type.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class VarsBuilder {

    // Formatters to generate run.date and run.datetime variables
    private static final DateTimeFormatter VAR_DATE_FORMATTER = DateTimeFormatter
        .ofPattern("yyyyMMdd").withZone(ZoneId.of("Z"));
    /**
     * Both formatters use UTC, so the values do not depend on the machine's zone: run.date is
     * eight digits and run.datetime fourteen.
     */
    private static final DateTimeFormatter VAR_DATETIME_FORMATTER = DateTimeFormatter
        .ofPattern("yyyyMMddHHmmss").withZone(ZoneId.of("Z"));


    public Map<String, Object> buildRunVars(DataloadRun dataloadRun) {
        Map<String, Object> vars = new HashMap<>();

        // File.getParent returns null when the run file path has no directory part, and run.dir is
        // then null.
        vars.put("run.dir", new File(dataloadRun.getDataload_run_file()).getParent());
        vars.put("run.file", dataloadRun.getDataload_run_file());
        vars.put("run.date", VAR_DATE_FORMATTER.format(ZonedDateTime.now()));
        // A second now() call is made here, so near midnight run.datetime can fall on a later day
        // than run.date.
        vars.put("run.datetime", VAR_DATETIME_FORMATTER.format(ZonedDateTime.now()));

        String userHomeDir = Dtils.normalizeFilePath(System.getProperty("user.home"));

        vars.put("user.home", userHomeDir);
        // The folders are built by appending fixed names with "/" to the normalized home path; the
        // code does not check that they exist.
        vars.put("user.desktop", userHomeDir+"/Desktop");
        vars.put("user.temp", userHomeDir+"/Temp");
        vars.put("user.downloads", userHomeDir+"/Downloads");
        vars.put("user.documents", userHomeDir+"/Documents");

        return vars;
    }

    public Map<String, Object> buildStepVars(DataloadStep step) {
        Map<String,Object> vars = new HashMap<>();
        vars.put("step.index", step.getIndex());
        vars.put("step.name", step.getName());
        // Stores the type object itself, not its string form.
        vars.put("step.type", step.getType());

        return vars;
    }
}
