/*
 * Background job that walks a list of object components and loads details for those not yet
 * loaded, or for all of them on forceRefresh. It tells a callback about progress on the UI thread.
 * A failure on one object is collected instead of stopping the loop. At the end the failures are
 * reported as one warning, or success is signalled if there were none. The completed hook runs in
 * every case, including cancellation.
 */
package com.raldefen.renrotix.internal.job;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.model.ObjectComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.IProgressConstants;

public class MultipleObjectComponentDetailsReaderJob extends Job {
    private List<ObjectComponent> components = null;
    private MultipleObjectComponentDetailsReaderCallback callback;
    /**
     * 1-based position of the current object, shared with the callback lambdas; because syncExec
     * waits, each callback sees the value for its own object.
     */
    private int unitWorked;
    private boolean forceRefresh;

    public MultipleObjectComponentDetailsReaderJob(List<ObjectComponent> components, boolean forceRefresh, MultipleObjectComponentDetailsReaderCallback callback) {
        super("Retrieving details of " + components.size() + " Objects...");
        this.components = components;
        this.forceRefresh = forceRefresh;
        // A null callback becomes the no-op base, so later calls need no null checks.
        if (callback == null) {
            callback = new MultipleObjectComponentDetailsReaderCallback();
        }
        this.callback = callback;
        setPriority(Job.LONG);
        setProperty(IProgressConstants.ICON_PROPERTY, UIResources.getImageDescriptor("icons2/class.png"));
    }

    protected IStatus run(IProgressMonitor monitor) {
        try {
        	monitor.beginTask("Retrieving details of " + components.size() + " Objects...", components.size());
            
            final List<Exception> errors = new ArrayList<>();
            unitWorked = 1;

            for (final ObjectComponent customObject : components) {
                if (monitor.isCanceled())
                    return Status.CANCEL_STATUS;
                
                // A 250 ms pause and a yield come before every object, even objects that are
                // skipped.
                Dtils.sleepMs(250);
                Thread.yield();

                if (!customObject.isDetailsAvailable() || forceRefresh) {
                    monitor.subTask("Retrieving details of " + customObject.getLabel() + " (" + unitWorked + " of " + components.size() + ")");
                    Utils.syncExec(() -> callback.startingToRetrieveDetails(customObject, components.size(), unitWorked));
                    customObject.startDetailsRetrieval();
                    
                    try {
                        customObject.getConnection().readComponentDetails(customObject, forceRefresh);
                    } catch (Exception e) {
                        errors.add(e);                        
                    } finally {
                        customObject.endDetailsRetrieval();
                        // detailsRetrieved is sent only if details ended up available, so a failed
                        // read gets the start hook but not this one.
                        if (customObject.isDetailsAvailable()) {
                            Utils.syncExec(() -> callback.detailsRetrieved(customObject, components.size(), unitWorked));
                        }
                    }
                }

                // Skipped objects still count: for three objects where the first two are already
                // loaded, the subtask reads "(3 of 3)" and the monitor reaches three units.
                unitWorked++;
                monitor.worked(1);
            }

            monitor.done();
            
            if (errors.size() > 0) {
                // Each collected exception becomes an ERROR child under one WARNING status; the
                // children are built whenever getChildren is called.
                Status status = new Status(
                        IStatus.WARNING,
                        "com.raldefen.renrotix.Application",
                        "Details of the some of the Components couldn't be retrieved.") {
                    
                    @Override
                    public IStatus[] getChildren() {
                        List<Status> statusList = new ArrayList<>();
                        for (Exception exception : errors) {
                            statusList.add(new Status(IStatus.ERROR, "com.raldefen.renrotix.Application", exception.getMessage(), exception));
                        }
                        
                        return statusList.toArray(new IStatus[statusList.size()]);
                    }
                };
                Utils.handleException(status);
            } else {
                Utils.syncExec(() -> callback.success());                      
            }
            
            
            // The job returns OK even when some objects failed, since those failures were already
            // reported through handleException.
            return new Status(IStatus.OK, "com.raldefen.renrotix.Application", "Object's details are retrieved.");
            
        } finally {
            Utils.syncExec(() -> callback.completed());
            
            
        }
    }
}
