/*
 * Background job that reads the details of a component group through its connection and reports
 * the outcome to callbacks on the UI thread.
 */
package com.raldefen.renrotix.internal.job;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.renrotix.internal.connection.ConnectionScheduledRule;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.ComponentGroup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ComponentGroupDetailsReaderJob extends Job {
    private final ComponentGroup group;
    private final Runnable successRunnable;
    private final Runnable failureRunnable;
    private boolean forceRefresh;

    public ComponentGroupDetailsReaderJob(ComponentGroup group, Runnable successRunnable, Runnable failureRunnable, boolean forceRefresh) {
        super("Retrieving list of " + group.getType().getLabel());
        this.forceRefresh = forceRefresh;
        // The group is marked as in retrieval before the job is scheduled, and the finally block
        // in run clears the mark.
        group.startDetailsRetrieval();
        this.group = group;
        this.successRunnable = successRunnable;
        this.failureRunnable = failureRunnable;
        setPriority(Job.SHORT);
        setUser(false);
        // Eclipse does not run jobs with conflicting scheduling rules at the same time; this rule
        // is built from the group's connection.
        setRule(new ConnectionScheduledRule(group.getConnection()));
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            group.getConnection().readGroupDetails(group, forceRefresh);
            
            if (successRunnable != null)
                Utils.getDisplay().syncExec(successRunnable);
            
            return Status.OK_STATUS;
                        
        } catch (Exception e) {
            // After the failure callback, the exception is rethrown wrapped in SystemException, so
            // the job ends by throwing instead of returning a status.
            Utils.syncExec(failureRunnable);
            throw new SystemException(e.getMessage(), e);
        } finally {
            group.endDetailsRetrieval();
        }     
    }
}
