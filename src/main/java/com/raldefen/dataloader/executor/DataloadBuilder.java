/*
 * Loads a dataload definition from one or more JSON files and prepares its steps for execution.
 * getDataloadFiles resolves the file list, JsonMapper parses the files into a single Dataload, and
 * a null step list is replaced by Dtils.initList. Each step then gets its position as index, its
 * step vars and a VarHandler built from run and step vars. Validation comes last, so its error
 * messages can quote each step's index.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.VarHandler;
import com.raldefen.dataloader.model.DataloadConfig;

import java.io.File;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class DataloadBuilder {
    private static final String DEFAULT_RALDEFEN_FILE = "raldefen-dataload.json";

    /**
     * Not final and not in the generated constructor, so it is always JsonMapper.INSTANCE unless a
     * subclass replaces it.
     */
    private JsonMapper jsonMapper = JsonMapper.INSTANCE;

    private final StepSourceInitializer stepSourceInitializer;

    private final VarsBuilder varsBuilder;

    public Dataload build(DataloadConfig config, Map<String, Object> runVars) {
        Dataload dataload = jsonMapper.toObject(getDataloadFiles(config), Dataload.class);

        dataload.setSteps(Dtils.initList(dataload.getSteps()));

        initializeAndSetVars(runVars, dataload);

        this.validate(dataload);
        return dataload;
    }

    // Initializes step index and vars
    private void initializeAndSetVars(Map<String, Object> runVars, Dataload dataload) {
        List<DataloadStep> steps = dataload.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            DataloadStep step = steps.get(i);
            // Indexes are zero-based list positions, so the first step is reported as "step# 0".
            step.setIndex(i);
            step.setVars(this.varsBuilder.buildStepVars(step));

            // A new VarHandler is made per step and shared by that step's input and output. Run
            // vars are added before step vars.
            VarHandler varHandler = new VarHandler();
            varHandler.addVars(runVars);
            varHandler.addVars(step.getVars());

            // A step may lack an input or output here, and validation below decides whether that
            // is allowed.
            if (step.getInput() != null) {
                step.getInput().setVarHandler(varHandler);
            }
            if (step.getOutput() != null) {
                step.getOutput().setVarHandler(varHandler);
            }
        }
    }


    protected void validate(Dataload dataload) {
        // Runs after Dtils.initList, so the step list is never null here, and this check alone
        // decides whether an empty list is accepted.
        Dtils.checkNotBlank("dataload.steps", dataload.getSteps());

        dataload.getSteps().forEach(step -> {
            this.validateStep(step);
        });
    }

    private void validateStep(DataloadStep step) {
        Dtils.checkNotNull("Value required for step# " + step.getIndex() + " field [dataload.steps" +
                ".type]",
                step.getType());
        Dtils.checkNotNull("Value required for step# " + step.getIndex() + " field [dataload.steps" +
                ".name]",
                step.getName());

        // Source-specific checks are delegated, and they run only after type and name have passed.
        stepSourceInitializer.validate(step);

    }

    /**
     * With no URLs configured, falls back to raldefen-dataload.json in the working dir and writes
     * its path back into config. URLs are comma-separated, and every file must exist.
     */
    protected List<File> getDataloadFiles(DataloadConfig config) {
        if (StringUtils.isBlank(config.getDataloadUrls())) {
            File file = new File(Dtils.getWorkingDir() + "/" + DEFAULT_RALDEFEN_FILE);
            // The default file is used only if it exists; if not, the URL stays blank and the next
            // check throws.
            if (file.exists()) {
                config.setDataloadUrls(file.getAbsolutePath());
            }
        }

        if (StringUtils.isBlank(config.getDataloadUrls())) {
            throw new BusinessException(
                    "Dataload Configuration url must be specified via parameter ["
                            + "--dataloader.dataloadUrls] or there must be a file [" + DEFAULT_RALDEFEN_FILE +
                            "] in current working dir.");
        }

        // Entries are split as comma-separated values, and the first missing file aborts the load
        // with its absolute path.
        List<File> files = Dtils.toFiles(Dtils.fromCsv(config.getDataloadUrls()));
        for (File file : files) {
            if (!file.exists()) {
                throw new BusinessException("Specified Dataload config file [" + file.getAbsolutePath() + "] " +
                        "doesn't exist");
            }
        }

        return files;
    }


}
