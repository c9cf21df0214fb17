/*
 * Tracks a dataload run in a DataloadRun object. After every change it stamps updated_at and
 * rewrites the whole object as JSON to the run file. Cancellation is signalled from outside by a
 * file named like the run file plus .cancel, and polling for that file marks the run cancelled.
 * Before a Dataload is stored, data source properties are masked when their key is a listed
 * credential name or their value begins with encr:, and so is a non-blank proxy password.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Consumer;

public class FileRunStatusUpdater implements RunMonitor {

    /**
     * These are compared with lower-cased property keys, so Access_Token, for example, is masked
     * too.
     */
    protected static final List<String> sensitiveFields = Dtils.listOf("password", "secret_key", "access_token",
            "refresh_token");

    private DataloadRun run;

    private File dataloadRunFile;

    private File cancelFile;

    public FileRunStatusUpdater() {

    }

    public FileRunStatusUpdater(DataloadRun run) {
        validate(run);
        this.run = run;
        this.dataloadRunFile = run.getDataload_run_file() == null ? null : new File(run.getDataload_run_file());
        // The cancel file is derived from the absolute run file path; e.g. /runs/r1.json gives
        // /runs/r1.json.cancel.
        this.cancelFile = dataloadRunFile == null ? null
                : new File(dataloadRunFile.getAbsolutePath() + ".cancel");
    }

    protected void validate(DataloadRun run) {
        Dtils.checkNotNull("DataloadRun cannot be blank", run);
        Dtils.checkNotBlank("dataload_run_file field cannot be blank", (run).getDataload_run_file());
    }

    @Override
    public boolean isCanceled() {
        // Each call that finds the cancel file rewrites the status and cancelled_at, so
        // cancelled_at reflects the latest poll, not the first.
        boolean cancelled = cancelFile != null && cancelFile.exists();
        if (cancelled) {
            setStatusCanceled();
            setCancelledAt();
        }
        return cancelled;
    }

    private void setCancelledAt() {
        updateRun(run -> run.setCancelled_at(ZonedDateTime.now()));

    }

    @Override
    public void setStatusCanceled() {
        updateRun(run -> run.setStatus(RunStatus.cancelled));
    }

    @Override
    public void setMessage(String message) {
        updateRun(run -> run.setMessage(message));
    }

    @Override
    public void setCompletedAt() {
        updateRun(run -> run.setCompleted_at(ZonedDateTime.now()));
    }

    @Override
    public void setStackTrace(List<String> stacktraceFrames) {
        updateRun(run -> run.setStacktrace(stacktraceFrames));
    }

    @Override
    public void setStatusError() {
        updateRun(run -> run.setStatus(RunStatus.error));
    }

    @Override
    public void setStatusProcessing() {
        updateRun(run -> run.setStatus(RunStatus.processing));
    }

    @Override
    public void setStatusCompleted() {
        updateRun(run -> run.setStatus(RunStatus.completed));
    }

    @Override
    public void setStatusCompletedWithErrors() {
        updateRun(run -> run.setStatus(RunStatus.completed_with_errors));
    }

    protected void updateRun(Consumer<DataloadRun> runConsumer) {
        // Every update changes the one shared run before saving, so each save also persists all
        // earlier changes.
        runConsumer.accept(run);
        run.setUpdated_at(ZonedDateTime.now());
        save(dataloadRunFile, run);
    }

    @Override
    public void save(File file, DataloadRun dataloadRun) {
        JsonMapper.INSTANCE.toJson(file, dataloadRun);
    }

    @Override
    public void setDataload(Dataload dataload) {
        // Masking is applied to the object returned by JsonMapper.INSTANCE.deepClone, not to the
        // argument passed in.
        updateRun(run -> run.setDataload(
                dataload == null ? null : clearSensitiveInformation(JsonMapper.INSTANCE.deepClone(dataload))));
    }

    protected Dataload clearSensitiveInformation(Dataload newDataload) {

        if (newDataload == null || newDataload.getAllDataSources() == null) {
            return newDataload;
        }
        newDataload.getAllDataSources().forEach(ds -> {
            ds.getProperties().forEach((k, v) -> {
                if (isSensitiveField(k, v)) {
                    // A null value is kept as null rather than replaced by asterisks.
                    ds.getProperties().put(k, v == null ? null : "**********");
                }
            });
        });
        if(newDataload.getNetwork() != null && Dtils.isNotBlank(newDataload.getNetwork().getProxyPassword())) {
            newDataload.getNetwork().setProxyPassword("****");
        }
        return newDataload;
    }

    private boolean isSensitiveField(String k, Object v) {
        // String.valueOf lets non-string values be tested. A null value gives "null", so it
        // matches only through its key.
        if (sensitiveFields.contains(k.toLowerCase()) || String.valueOf(v).startsWith("encr:")) {
            return true;
        }
        return false;
    }

    @Override
    public void setProcessingStepIndex(Integer index) {
        updateRun(run -> run.setProcessing_step_index(index));
    }

    @Override
    public void setTask(String task) {
        updateRun(run -> run.setTask(task));
    }

    @Override
    public void incrementApi(String dsName, String type) {
        updateRun(run -> run.incrementApi(dsName, type));
    }

    @Override
    public void ensureNotCanceled() {
        // Callers can stop with UserCanceledException instead of checking the boolean; isCanceled
        // has already set the status to cancelled.
        if (isCanceled()) {
            throw new UserCanceledException("Dataload run has been cancelled");
        }
    }
}
