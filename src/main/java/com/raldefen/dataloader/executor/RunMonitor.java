/*
 * Contract through which step execution reports progress, status, timings and API counts for a
 * run, and polls for cancellation. FileRunStatusUpdater saves each change as JSON, while
 * InMemoryRunStatusHandler skips saving.
 */
package com.raldefen.dataloader.executor;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;

import java.io.File;
import java.util.List;

public interface RunMonitor {

    /**
     * Implementations may record the cancellation as a side effect, as FileRunStatusUpdater does.
     */
    boolean isCanceled();

    public void setStatusCompleted();

    public void setStatusProcessing();

    public void setMessage(String message);

    public void setCompletedAt();

    public void setStackTrace(List<String> stacktraceFrames);

    public void setStatusError();

    public void save(File file, DataloadRun dataloadRun);

    public void setDataload(Dataload dataload);

    public void setProcessingStepIndex(Integer index);

    public void setTask(String task);

    public void setStatusCanceled();

    public void incrementApi(String dsName, String type);

    public void setStatusCompletedWithErrors();

    public void ensureNotCanceled();
}
