/*
 * Background job that loads one component's details through its connection, then runs the success
 * or failure callback on the UI thread.
 */
package com.raldefen.renrotix.internal.job;

import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.Component;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ComponentDetailsReaderJob extends Job {
    private Component component = null;
    private Runnable failureRunnable;
    private Runnable successRunnable;
    private boolean forceRefresh;
    
    public ComponentDetailsReaderJob(Component component, Runnable successRunnable, Runnable failureRunnable) {
        this(component, successRunnable, failureRunnable, false);
    }

    /**
     * The component is marked as in retrieval as soon as the job is built, before it is scheduled;
     * the finally block in run clears that mark whether the read succeeds or fails.
     */
    public ComponentDetailsReaderJob(Component component, Runnable successRunnable, Runnable failureRunnable, boolean forceRefresh) {
        super("Retrieving details of " + component.getTypeLabel() + " " + component.getLabel() + " ("
            + component.getConnection().getName() + ")...");
        this.forceRefresh = forceRefresh;
        component.startDetailsRetrieval();
        this.component = component;
        setPriority(Job.SHORT);
        this.successRunnable = successRunnable;
        this.failureRunnable = failureRunnable;
    }

    protected IStatus run(IProgressMonitor monitor) {
        try {
            // Details that are already loaded are not read again, unless forceRefresh is set.
            if (forceRefresh || !component.isDetailsAvailable()) {
                component.getConnection().readComponentDetails(component, forceRefresh);
            }
            
            Utils.syncExec(successRunnable);
            
        } catch (Exception e) {
            // On any failure the error is reported and the failure callback runs, and the job ends
            // with CANCEL_STATUS rather than an error status.
            Utils.handleException(e);
            Utils.syncExec(failureRunnable);
            return Status.CANCEL_STATUS;
        } finally {
            component.endDetailsRetrieval();
        }
        
        return Status.OK_STATUS;
    }

}
