/*
 * Eclipse Job that runs a SOSL query through the connection held in the given state. It passes the
 * returned state to onSuccess, or the thrown exception to onError, each through Utils.syncExec.
 * Failures are always logged. A null consumer means that outcome is not reported back, though an
 * error is still logged.
 */
package com.raldefen.renrotix.internal.view.soslresult;

import com.raldefen.renrotix.internal.connection.model.query.SoslQueryState;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SoslQueryJob extends Job {
    private SoslQueryState queryState;
    private Consumer<Exception> onError;
    private Consumer<SoslQueryState> onSuccess;

    public SoslQueryJob(SoslQueryState queryState, Consumer<SoslQueryState> onSuccess, Consumer<Exception> onError) {
        super("Executing Sosl...");
        this.queryState = queryState;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            // The monitor is passed through to the connection, and the state it returns, not the
            // input state, goes to onSuccess.
            SoslQueryState newQueryState = queryState.getConnection().executeSosl(queryState, monitor);
            if (onSuccess != null) {
                Utils.syncExec(() -> onSuccess.accept(newQueryState));
            }
        } catch (Exception e) {
            Utils.logException(e);
            if (onError != null) {
                Utils.syncExec(() -> onError.accept(e));
            }
        }
        // OK is returned even after a failure, because errors reach the caller only through
        // onError and the log, never through the job status.
        return Status.OK_STATUS;
    }

}
