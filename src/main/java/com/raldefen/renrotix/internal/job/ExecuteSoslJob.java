/*
 * Background job that passes one SOSL string to the connection's searchRecords, which delivers
 * results through the given callback, and reports cancellation from the progress monitor.
 */
package com.raldefen.renrotix.internal.job;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.QueryResponseCallback;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ExecuteSoslJob extends Job {
    private Connection connection;
    private String sosl;
    private QueryResponseCallback callback;
    /**
     * Set only when run starts; isCancelled reads it.
     */
    private IProgressMonitor progressMonitor;

    public ExecuteSoslJob(Connection connection, String sosl, QueryResponseCallback callback) {
        super("Executing Sosl...");
        this.connection = connection;
        this.sosl = sosl;
        this.callback = callback;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        this.progressMonitor = monitor;
        monitor.beginTask("Executing \"" + sosl + "\"", 1);
        // The status is picked after searchRecords returns, from whether the monitor was cancelled
        // in the meantime.
        connection.searchRecords(sosl, callback, monitor);

        // If cancelled, return CANCEL_STATUS
        if (monitor.isCanceled()) return Status.CANCEL_STATUS;
        else return Status.OK_STATUS;
    }
    
    public boolean isCancelled() {
        return this.progressMonitor.isCanceled();
    }
}
