/*
 * Runs one SOQL result fetch as an Eclipse background job and reports the result through two
 * callbacks. run picks a path from the incoming state and options: reload a single record, fetch
 * the next page, run ranged queries, run a Bulk API dataload, or run a plain query. The bulk path
 * starts a dataload and polls its run file until it finishes. It then turns each output CSV row
 * into an SfdcRecord, converting values with the sobject's field metadata.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import static com.raldefen.common.core.utils.Dtils.deleteDirQuietly;
import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.mapValues;
import static com.raldefen.common.core.utils.Dtils.sleepMs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.csv.CsvContent;
import com.raldefen.common.csv.CsvUtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlField;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoqlQueryJob extends Job {
  private static final Logger logger = LoggerFactory.getLogger(SoqlQueryJob.class);

  /**
   * Input state. Single-record mode clears and refills this same object and hands it to onSuccess.
   * mapRecordToSfdcRecord also takes its connection from here.
   */
  private SoqlQueryState queryState;
  private Consumer<Exception> onError;
  private Consumer<SoqlQueryState> onSuccess;
  private int rowsToFetch;
  private ScriptExecutionOptions options;

  public SoqlQueryJob(SoqlQueryState queryState, ScriptExecutionOptions options, int rowsToFetch, Consumer<SoqlQueryState> onSuccess, Consumer<Exception> onError) {
    // The job title depends on the next-page URL: blank means a fresh query, otherwise a follow-up
    // page.
    super(isBlank(queryState.getNextPageUrl()) ?
        "Executing Soql..." : "Fetching next batch...");
    this.queryState = queryState;
    this.options = options;
    this.rowsToFetch = rowsToFetch;
    this.onSuccess = onSuccess;
    this.onError = onError;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {
    try {
      SoqlQueryState newQueryState = null;
      // Path order matters: single-record mode wins over a pending next page, and split ranges win
      // over the Bulk API when both options are set.
      if (queryState.isSingleRecordMode()) {
        queryState.clear();
        SfdcRecordSet records = queryState.getConnection().getRecord(queryState.getType(), queryState.getId());
        // Details are looked up by the name the returned record set reports, and that name then
        // replaces the stored type.
        queryState.setSobject(queryState.getConnection().getSobject(records.getSobject().getName(), monitor));
        queryState.setRecords(records.getRecords());
        queryState.setFields(records.getFields());
        queryState.setTotalSize(1);
        queryState.setDone(true);
        queryState.setType(queryState.getSobject().getName());
        newQueryState = queryState;
      } else if (isNotBlank(queryState.getNextPageUrl())) {
        newQueryState = queryState.getConnection().executeSoqlNextBatch(queryState, rowsToFetch, 1, monitor);
      } else {
        if (options.isSplitRanges()) {
          newQueryState = queryState.getConnection().executeSoqlWithSplitRanges(queryState.getSoql(), options, monitor);
        } else if (options.isUseBulkApi()){
          newQueryState = executeSoqlViaBulkApi(queryState.getConnection(), queryState.getSoql(), monitor);
        }else {
          newQueryState = queryState.getConnection().executeSoql(queryState, monitor);
        }
      }
      Utils.syncExec(onSuccess, newQueryState);
    } catch (Exception e) {
      Utils.syncExec(onError, e);
    }
    // OK is returned even after a failure, so errors reach the caller only through onError.
    return Status.OK_STATUS;
  }

  /**
   * Blocks until the dataload finishes, errors or is canceled, and returns a finished state
   * holding every row from every output file. The connection and license checks run before the
   * dataload starts.
   */
  public SoqlQueryState executeSoqlViaBulkApi(Connection conn, String soql, IProgressMonitor monitor) {
    conn.ensureConnected();
    LicenseLimits.instance.ensureDmlStatementsEnabled();
    DataloadRun run = DataloadService.INSTANCE.startSoqlBulkApiDataload(conn, soql, options.isBulkApiPkChunking());
    SoqlStmt stmt = SfSqlUtils.parseSoql(soql);
    // Sobject details come from the name parsed out of the SOQL and are used later to convert each
    // CSV value.
    SobjectDetails obj = conn.getSobject(stmt.getSobject(), monitor);

    SoqlQueryState state = new SoqlQueryState(conn, soql);
    state.setSobject(obj);
    state.setDone(true);

    try {
      // wait for completing
      DataloadRun latestRun;
      do {
        // Polls every 2000 ms. The loop ends when the status is finished or errored, or the monitor is canceled.
        sleepMs(2000);
        if (monitor != null && monitor.isCanceled()) {
          throw new UserCanceledException();
        }
        // Status comes from rereading the run file on each poll; the run object returned at start
        // is used only for its file path.
        latestRun = WorkspaceManager.INSTANCE.readObject(run.getDataload_run_file(), DataloadRun.class);

        if (latestRun.getStatus().isErrored()) {
          logger.error("Error while executing soql query via bulk api. " + latestRun.getStacktraceString());
          throw new BusinessException("Error while executing soql query via bulk api. " + emptyIfNull(latestRun.getMessage()));
        }
      } while (!latestRun.getStatus().isFinished());

      List<String> outputUrls = latestRun.getDataload().getSteps().get(0).getOutput_urls();

      // update state
      outputUrls.forEach(outputUrl -> {
        CsvContent content = CsvUtils.readFile(outputUrl);
        // Only the first step's outputs are read. Fields are replaced for each file, so with
        // several files the last file's header wins, while records build up across all of them.
        state.setFields(mapValues(content.getFields(), f -> new SoqlField(f.getName())));
        mapValues(content.getRecords(), rec -> mapRecordToSfdcRecord(obj, rec)).forEach(state::addRecord);
      });
    } finally {
      //delete temp dir created for output
      File file = new File(run.getDataload_run_file());
      // Runs even on cancel or error, and removes the directory two levels above the run file.
      deleteDirQuietly(file.getParentFile().getParentFile());
    }

    // Counts the collected records, e.g. two files of 3 and 4 rows give 7.
    state.setTotalSize(state.getRecords().size());

    return state;
  }

  /**
   * Copies each CSV column into a new SfdcRecord, converting the value with the field
   * getFinalField finds and keeping the raw value when none is found. A column named id, in any
   * letter case, also sets the record id as text.
   */
  private SfdcRecord mapRecordToSfdcRecord(SobjectDetails obj, Record rec) {
    Map<String, Object> values = rec.getValuesMap();
    SfdcRecord srec = new SfdcRecord();
    for (String field : values.keySet()) {
      SobjectField fieldObj = queryState.getConnection().getFinalField(obj, field);
      Object value = values.get(field);
      if (fieldObj != null) {
        value = fieldObj.convertValue(value);
      }
      srec.setField(field, value);
      if (field.equalsIgnoreCase("id")) {
        srec.setId(TypeUtils.toString(value));
      }
    }

    return srec;
  }

}
