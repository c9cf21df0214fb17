package com.raldefen.dataloader.executor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.notification.NotificationsHandler;
import com.raldefen.dataloader.model.DataloadConfig;
import com.raldefen.dataloader.model.DataloadState;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is main entry class for executing dataload.
 *
 */
public class DataloadExecutor {

  private static final Logger logger = LoggerFactory.getLogger(DataloadExecutor.class);

  private final DataloadBuilder dataloadBuilder;
  private final DataloadRunBuilder dataloadRunBuilder;
  private final DataloadStepExecutor dataloadStepExecutor;
  private final DataloadExceptionHandler exceptionHandler;
  private final VarsBuilder varsBuilder;
  private final NotificationsHandler notificationsHandler;

  public DataloadExecutor(DataloadBuilder dataloadBuilder,
                          DataloadRunBuilder dataloadRunBuilder,
                          DataloadStepExecutor dataloadStepExecutor,
                          DataloadExceptionHandler exceptionHandler,
                          VarsBuilder varsBuilder,
                          NotificationsHandler notificationsHandler) {
    this.dataloadBuilder = dataloadBuilder;
    this.dataloadRunBuilder = dataloadRunBuilder;
    this.dataloadStepExecutor = dataloadStepExecutor;
    this.exceptionHandler = exceptionHandler;
    this.varsBuilder = varsBuilder;
    this.notificationsHandler = notificationsHandler;
  }

  /**
   * This will execute dataload steps and update final dataload execution status.
   *
   * @param dataloadConfig dataload configuration
   */
  public void execute(DataloadConfig dataloadConfig) {

    // log version details
    logger.info("Starting dataloader v" + Dtils.getVersion(getClass())
        + " with config=" + dataloadConfig);

    // Must run before line 67, which reads the static DataloadConfig.globalOptions that this call
    // fills in.
    dataloadConfig.initGlobalOptions();

    // initiate dataload state
    DataloadState dataloadState = new DataloadState();
    dataloadState.setOptions(DataloadConfig.globalOptions);

    try {
      // init run objects

      // if run file is not passed in config then create new dataload using dataloadUrl and populate params
      // if runfile exists then load and initialized

      DataloadRun dataloadRun = dataloadRunBuilder.build(dataloadConfig);
      dataloadRun.setStarted_at(ZonedDateTime.now());
      // This only ever turns dry-run on. A run file already marked dry-run stays dry-run even when
      // the config does not ask for it.
      if (dataloadConfig.isDryRun())
        dataloadRun.setDry_run(true);
      if (dataloadRun.isDry_run()) {
        logger.info("########################################################");
        logger.info("Dataload is running in dry-run mode");
        logger.info("########################################################");
      }

      // update vars into run
      dataloadRun.setVars(varsBuilder.buildRunVars(dataloadRun));

      dataloadState.setDataloadRun(dataloadRun);
      // The run and its monitor are put into the state before the dataload is built. If building
      // fails, the exception handler and notification below still have them.
      dataloadState.setMinitor(new FileRunStatusUpdater(dataloadRun));
      dataloadState.getMinitor().setStatusProcessing();

      // initialize dataload objects for run
      Dataload dataload = dataloadBuilder.build(dataloadConfig, dataloadRun.getVars());
      final DataloadNotifications notifications = initNotifications(dataloadRun, dataload);
      dataload.setNotifications(notifications);
      dataload.fillStepIndices();
      dataloadRun.setDataload_id(dataload.getId());
      dataloadState.setDataload(dataload);
      dataloadState.getMinitor().setDataload(dataload);

      // iterate and process each dataload step
      for (DataloadStep step : dataload.getSteps()) {

        // Cancellation is only checked between steps. A step that is already executing is not
        // interrupted here.
        if (dataloadState.getMinitor().isCanceled())
          break;

        // Each step gets fresh stats, so the error count at line 138 and the final message at line
        // 150 reflect this step only. Inactive steps also get fresh stats but no status or
        // timestamps.
        step.setStats(new ProcessingStats());

        dataloadState.getMinitor().setMessage("Procesing Step " + step);
        dataloadState.getMinitor().setDataload(dataload);
        logger.info("");
        logger.info("-----------------------------------------------------------");
        if (!step.isActive()) {
          logger.info("Step [" + step + "] is not active so skipping processing");
          logger.info("");
          continue;
        }
        logger.info("Executing step - " + step);
        logger.info("");

        // The delay is in milliseconds and runs before the prompt, so the user is asked only after
        // the wait.
        if (step.getStart_delay() > 0) {
          logger.info("Delaying step [" + step + "] by " + step.getStart_delay() + " ms");
          Dtils.sleepMs(step.getStart_delay());
        }

        if (step.isPrompt_to_continue()) {
          String status = promptToContinue(step);
          // A skipped step keeps whatever run status it had. It is not marked cancelled and does
          // not affect the final run status.
          if ("skip".equalsIgnoreCase(status))
            continue;
        }

        try  {
          step.setStarted_at(ZonedDateTime.now());
          step.setRun_status(RunStatus.processing);
          dataloadStepExecutor.execute(dataloadState, step);
          // A cancel takes precedence over errors. A step cancelled part way is marked cancelled
          // even if it also counted errors.
          if (dataloadState.getMinitor() != null && dataloadState.getMinitor().isCanceled()) {
            step.setRun_status(RunStatus.cancelled);
          } else if (step.getStats().getErrors() > 0) {
            step.setRun_status(RunStatus.completed_with_errors);
          } else {
            step.setRun_status(RunStatus.completed);
          }
        } catch (Throwable e) {
          step.setRun_status(RunStatus.error);
          step.setRun_message(e.getMessage());
          // Rethrowing stops the remaining steps and skips handleFinishedGracefully. The outer
          // catch passes the failure to the exception handler.
          throw e;
        } finally {
          step.setCompleted_at(ZonedDateTime.now());
          logger.info("");
          logger.info("Execution of step " + step + " completed. " + step.getStats().getFinalMessage());
        }
      }
      if (dataloadState.getMinitor().isCanceled()) {
        logger.info("Run has been cancelled");
      }
      handleFinishedGracefully(dataloadState);
    } catch (Throwable e) {
      exceptionHandler.handleException(dataloadConfig, dataloadState, e);
    } finally {
      // This runs on success and on failure. The run may still be null here if building it failed
      // before line 88.
      notificationsHandler.notify(dataloadState.getDataloadRun(), null);
      // delete cancel file if exists
      deleteCancelRunFile(dataloadState);
    }
  }

  private DataloadNotifications initNotifications(DataloadRun dataloadRun, Dataload dataload) {
    // The dataload's own notifications are kept if present. Run defaults are then applied to them.
    final DataloadNotifications notifications = Dtils.firstNotNull(dataload.getNotifications(), new DataloadNotifications());
    notifications.applyDefaults(dataloadRun.getDefault_notifications());
    return notifications;
  }

  private void deleteCancelRunFile(DataloadState dataloadState) {
    if (dataloadState.getDataloadRunFile() != null) {
      final File cancelFile = new File(dataloadState.getDataloadRunFile().getAbsolutePath() + ".cancel");
      FileUtils.deleteQuietly(cancelFile);
    }
  }

  private void handleFinishedGracefully(DataloadState dataloadState) {
    // Update final state of objects

    dataloadState.getDataloadRun().setCompleted_at(ZonedDateTime.now());

    // The run's completed_at is already set even when there is no monitor.
    final RunMonitor minitor = dataloadState.getMinitor();
    if (minitor == null)
      return;

    minitor.setTask(null);
    minitor.setCompletedAt();
    minitor.setMessage(null);
    minitor.setProcessingStepIndex(null);
    minitor.setDataload(dataloadState.getDataload());

    // Steps are read through the run's dataload. Status precedence: a cancelled run or any cancelled
    // step makes the run cancelled, else any step with errors makes it completed-with-errors, else
    // completed. Errored steps never reach this point because the exception is rethrown.
    final boolean anyCancelled = dataloadState.getDataloadRun().getDataload().getSteps().stream()
        .filter(s -> s.getRun_status() != null && s.getRun_status().isCancelled())
        .findAny().isPresent();
    final boolean anyCompletedWithErrors = dataloadState.getDataloadRun().getDataload().getSteps().stream()
        .filter(s -> s.getRun_status() != null && s.getRun_status().isCompletedWithErrors())
        .findAny().isPresent();

    if (anyCancelled || minitor.isCanceled())
      minitor.setStatusCanceled();
    else if (anyCompletedWithErrors)
      minitor.setStatusCompletedWithErrors();
    else
      minitor.setStatusCompleted();
  }

  /**
   * Prompts user during console interaction to continue.
   * It returns if execution needs to be continued (continue) or
   * step needs to be skipped (skip)
   *
   * @param step step to be confirmed
   * @return "continue" or "skip"
   */
  private String promptToContinue(DataloadStep step) {
    // System.in is not closed so that later steps can prompt again
    Scanner in = new Scanner(System.in);
    String line;
    do {
      logger.info("Continue with step [" + step + "]? [y/n]");
      // next() reads one whitespace-separated token. Any answer other than y or n (either case)
      // asks again. If input ends, next() throws, and the exception escapes to the outer catch in
      // execute.
      line = in.next();
      if (line.equalsIgnoreCase("n")) {
        logger.info("Skipping step.");
        return "skip";
      }
      if (line.equalsIgnoreCase("y"))
        return "continue";
    } while(true);
  }

}
