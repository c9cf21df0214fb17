/*
 * Keeps the list of DML jobs in a workspace settings file and runs them through the dataload
 * service. The shared instance loads the list when it is created, updates each job's status from
 * its dataload run file and saves the list back. Submitting a job numbers it from a counter file,
 * stores it newest first, saves, publishes an added event and then starts the dataload before
 * saving again. Cancel, delete and connection rename change jobs or the list, save, and publish
 * update or removal events.
 */
package com.raldefen.renrotix.internal.dmljobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.counter.CounterService;
import com.raldefen.renrotix.internal.dataload.DataloadService;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJob;
import com.raldefen.renrotix.internal.dmljobs.model.DmlJobs;
import com.raldefen.renrotix.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DmlJobsService {

    /**
     * Created eagerly when the class loads, so the settings file is read at that moment.
     */
    public static DmlJobsService instance = new DmlJobsService();
    private DmlJobs dmlJobs;
    private WorkspaceManager ws = WorkspaceManager.INSTANCE;

    private DmlJobsService() {
        refresh();
    }

    private void refresh() {
        // When readObject yields null, an empty DmlJobs is used instead.
        this.dmlJobs = Dtils.firstNotNull(ws.readObject(ws.getDmlExecutionsSettingsFile(), DmlJobs.class),
                new DmlJobs());
        // Statuses are pulled for every job first, then saved once at the end rather than once per
        // job.
        dmlJobs.getItems().forEach(this::refreshStatusWithoutSave);
        save();
    }

    private void save() {
        ws.saveObject(ws.getDmlExecutionsSettingsFile(), dmlJobs);
    }

    /**
     * synchronized so that concurrent submissions cannot interleave the add, sort and save steps.
     */
    public synchronized void execute(Connection conn, String sql) {
        // These checks come before the job is built, so if one throws, nothing is added or saved.
        conn.ensureConnected();
        LicenseLimits.instance.ensureDmlStatementsEnabled();
        conn.ensureNotReadOnly();

        DmlJob dml = new DmlJob();
        dml.setDmlNum(
                CounterService.instance.getNewCount(ws.getDmlExecutionCountersSettingsFile(), "dmlexecutions"));
        dml.setType(ScriptExecutor.instance.getScriptType(sql));
        dml.setConnection(conn.getName());
        dml.setSql(sql);
        dml.setSubmittedAt(ZonedDateTime.now());
        dml.setStatus(RunStatus.created);

        // The job is saved and announced before its dataload starts, and the second save stores
        // any changes startDmlDataload made to the job.
        dmlJobs.add(dml);
        sortDmlExecutions();
        save();
        EventService.instance.publish(Events.Dml_Added, dml);

        DataloadService.INSTANCE.startDmlDataload(dml);
        save();
    }

    public List<DmlJob> getDmls() {
        return dmlJobs.getItems();
    }

    private void sortDmlExecutions() {
        // The arguments are swapped (v2 before v1) so that the newest submission comes first.
        dmlJobs.getItems().sort((v1, v2) -> TypeUtils.compare(v2.getSubmittedAt(), v1.getSubmittedAt()));
    }

    public void refreshStatus(DmlJob dml) {
        // A job that never got a dataload run id is left as it is, and nothing is saved.
        if (dml.getDataloadRunId() == null) {
            return;
        }

        refreshStatusWithoutSave(dml);
        save();
    }

    private void refreshStatusWithoutSave(DmlJob dml) {
        DataloadRun run = getDataloadRun(dml);
        if (run == null) {
            return;
        }

        dml.setStatus(run.getStatus());
        dml.setMessage(run.getMessage());
        dml.setStartedAt(run.getStarted_at());
        dml.setCompletedAt(run.getCompleted_at());

        // Only the first step is read, and any negative counter, such as a total of -1, is stored
        // as null; the work is wrapped in runQuietly, so the status fields set above survive a
        // failure here.
        Dtils.runQuietly(() -> {
            if (run.getDataload() != null) {
                DataloadStep step = run.getDataload().getSteps().get(0);
                ProcessingStats stats = step.getStats();
                if (stats != null) {
                    dml.setTotal(stats.getTotal() < 0 ? null : stats.getTotal());
                    dml.setProcessed(stats.getDone() < 0 ? null : stats.getDone());
                    dml.setErrors(stats.getErrors() < 0 ? null : stats.getErrors());
                    dml.setSuccess(stats.getSuccess() < 0 ? null : stats.getSuccess());
                    dml.setSkipped(stats.getSkipped() < 0 ? null : stats.getSkipped());
                }

                dml.setStatusFiles(step.getStatus_urls());
            }
        });
    }

    public DataloadRun getDataloadRun(DmlJob dml) {
        // The run file path is built from the DML dataloads directory plus the job's dataload id
        // and run id.
        DataloadRun run = DataloadService.INSTANCE.readDataloadRun(
                DataloadService.INSTANCE
                        .getDataloadRunFile(WorkspaceManager.INSTANCE.getDataloadsDmlDir(),
                                dml.getDataloadId(), dml.getDataloadRunId()));
        return run;
    }

    public void cancelExecution(DmlJob dml) {
        if (!Utils.openQuestion("Cancel Execution?",
                "Are you sure you want to cancel the execution of DML Job#" + dml.getDmlNum()
                        + " with sql [" + dml.getSql() + "]?")) {
            return;
        }

        // With no run to cancel, the job is marked cancelled and saved here; otherwise the
        // dataload service cancels the run, and this method does not save.
        DataloadRun run = DataloadService.INSTANCE.readDataloadRun(dml.getDataloadRunFile());
        if (run == null) {
            dml.setStatus(RunStatus.cancelled);
            save();
        } else {
            DataloadService.INSTANCE.cancelDataloadRun(run, false);
        }

        EventService.instance.publish(Events.Dml_Updated, dml);
    }

    public void reExecute(DmlJob dml, String connName) {
        Connection conn = ConnectionService.INSTANCE.getConnectionByName(connName);
        if (conn == null) {
            Utils.showError("Connection not found",
                    "Invalid connection name [" + connName + "]");
            return;
        }

        execute(conn, dml.getSql());
    }

    public void delete(List<DmlJob> selections) {
        if (selections.isEmpty()) {
            return;
        }

        // If even one selected job is unfinished, nothing is deleted.
        boolean anyNonFinished = selections.stream().filter(dml -> !dml.getStatus().isFinished()).findFirst().isPresent();
        if (anyNonFinished) {
            Utils.showError("Delete Error", "There are non-finished DML Jobs in the selected list. Please cancel the jobs and then try to delete.");
            return;
        }

        if (!Utils.openQuestion("Delete Executions",
                "Delete selected [" + selections.size() + "] DML Jobs?")) {
            return;
        }

        // The map serves as a set of ids to drop: the list is rebuilt without them, saved once,
        // and then one removal event is sent per job.
        Map<String, String> dmlMap = new HashMap<>();
        selections.forEach(dml -> {
            DataloadService.INSTANCE.deleteDmlDataload(dml);
            dmlMap.put(dml.getId(), "");
        });
        dmlJobs.setItems(dmlJobs.getItems().stream().filter(dml -> !dmlMap.containsKey(dml.getId())).collect(Collectors.toList()));

        save();
        selections.forEach(dml -> EventService.instance.publish(Events.Dml_Removed, dml));
    }

    public void openStatusFiles(DmlJob dml) {
        for (String file : dml.getStatusFiles()) {
            Utils.openFileInternally(file);
        }
    }

    public void renameConnection(String oldName, String newName) {
        for (DmlJob job : dmlJobs.getItems()) {
            // Names match ignoring case, and each matching job is saved and announced on its own.
            if (job.getConnection().equalsIgnoreCase(oldName)) {
                job.setConnection(newName);
                save();
                EventService.instance.publish(Events.Dml_Updated, job);
            }
        }
    }

    public void openRunLog(DmlJob dml) {
        // The log is looked for beside the run file, with .log in place of .json; replace changes
        // every .json in the path.
        Utils.openFileInternally(dml.getDataloadRunFile().replace(".json", ".log"));
    }

    public void openRunFolder(DmlJob dml) {
        Utils.openFolder(dml.getDataloadRunFile());
    }
}
