package com.raldefen.dataloader.executor;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.model.DataloadConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This will build dataload run instance with input and processing results.
 * If run URL doesn't exist then initialize new instance
 *
 * If DataloadRequest doesn't contain run URL then initialize new one
 * as raldefen-dataload-run.json in dataload file path.
 * If exists then read run from the url.
 *
 */
public class DataloadRunBuilder {

  private static final Logger logger = LoggerFactory.getLogger(DataloadRunBuilder.class);

  public static final String DEFAULT_DATALOAD_RUN_JSON_FILE = "raldefen-dataload-run.json";

  public DataloadRun build(DataloadConfig dataloadConfig) {
    return initDataloadRun(initDataloadRunFile(dataloadConfig));
  }

  public DataloadRun initDataloadRun(File dataloadRunFile) {
    // A new run is written to disk first, so new and existing runs are both loaded by the same
    // read below.
    if (! dataloadRunFile.exists()) {
      logger.info("Dataload Run file " + dataloadRunFile + " doesn't exists so creating new");
      createNewDataloadRun(dataloadRunFile.getAbsolutePath());
    }
    DataloadRun dataloadRun = readDataloadRun(dataloadRunFile);
    dataloadRun.setDataload_run_file(dataloadRunFile.getAbsolutePath());
    // The run is written back so the file always records its own absolute path.
    JsonMapper.INSTANCE.toJson(dataloadRunFile, dataloadRun);

    return dataloadRun;
  }

  public File initDataloadRunFile(DataloadConfig dataloadConfig) {
    String dataloadRunFile = dataloadConfig.getDataloadRunUrl();

    if (StringUtils.isBlank(dataloadRunFile)) {
      logger.info("Dataload Run file is not specified in the input so going to create new run");
      // The default is "<dir of first dataload URL or working
      // dir>/run-<millis>/raldefen-dataload-run.json". For example, /data/load.json gives
      // /data/run-1700000000000/raldefen-dataload-run.json.
      dataloadRunFile = Dtils.firstNotBlank(getDataloadFileDir(dataloadConfig), Dtils.getWorkingDir())
          + "/run-" + System.currentTimeMillis() + "/" + DEFAULT_DATALOAD_RUN_JSON_FILE;
    }

    File configRunFile = new File(dataloadRunFile);
    if (! configRunFile.exists()) {
      // A path that does not exist and does not end in .json is treated as a directory.
      if (! dataloadRunFile.endsWith(".json")) {
        logger.info("Dataload Run file [" + dataloadRunFile + "] doesn't exist and it doens't " +
            "end with .json so going to create a new run object and saving to that file");
        dataloadRunFile += "/" + DEFAULT_DATALOAD_RUN_JSON_FILE;
      }
    } else if (configRunFile.isDirectory()) {
      // if directory then append raldefen-dataload-run.json
      dataloadRunFile += "/" + DEFAULT_DATALOAD_RUN_JSON_FILE;
    }
    // The resolved path is stored back into the config, so later reads see the final file name.
    dataloadConfig.setDataloadRunUrl(dataloadRunFile);
    logger.info("Initialized the Dataload Run file " + dataloadRunFile);
    return new File(dataloadRunFile);
  }

  protected void createNewDataloadRun(String dataloadRunFile) {
    DataloadRun dataloadRun = new DataloadRun();
    dataloadRun.setId(getDataloadRunId(dataloadRunFile));
    dataloadRun.setStatus(RunStatus.created);
    dataloadRun.setDataload_run_file(dataloadRunFile);

    JsonMapper.INSTANCE.toJson(new File(dataloadRunFile), dataloadRun);
  }

  protected String getDataloadFileDir(DataloadConfig dataloadConfig) {
    List<String> dataloadUrls = Dtils.fromCsv(dataloadConfig.getDataloadUrls());
    if (dataloadUrls.isEmpty())
      return null;
    // A bare file name has no parent, which gives null here.
    return new File(dataloadUrls.get(0)).getParent();
  }

  protected String getDataloadRunId(String dataloadRunFile) {
    // The id is the text between the first "run-" and the next "/". For example,
    // ".../run-1700/raldefen-dataload-run.json" gives "1700". Otherwise the current millis are
    // used.
    String runId = StringUtils.substringBetween(dataloadRunFile, "run-", "/");
    if (StringUtils.isBlank(runId))
      runId = System.currentTimeMillis() + "";
    return runId;
  }

  /**
   * This will read dataload run json file from the url and return in memory.
   *
   * @return dataload run read from the file
   */
  private static DataloadRun readDataloadRun(File dataloadRunUrl) {
    try {
      String runContent = FileUtils.readFileToString(dataloadRunUrl, StandardCharsets.UTF_8);
      return JsonMapper.INSTANCE.toObject(runContent, DataloadRun.class);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
