/*
 * Wraps a Runnable as a background Eclipse system job that is hidden from the user, with short
 * priority, and that logs any failure.
 */
package com.raldefen.renrotix.internal.utils;

import com.raldefen.renrotix.internal.logger.LoggerService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AdhocJob extends Job {

	private final Runnable runnable;
	private boolean quiet;
	
	public AdhocJob(Runnable runnable, boolean quiet) {
		super("System Job");
		this.quiet = quiet;
		setSystem(true);
		this.setPriority(Job.SHORT);
		this.setUser(false);
		this.runnable = runnable;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Every Throwable is caught and logged, and OK_STATUS is returned anyway, so a failure
		// never shows as a job error status.
		try {
			runnable.run();
		} catch (Throwable e) {
			// Quiet jobs go through Utils.logException, and others log an error through
			// LoggerService.
			if(this.quiet) {
				Utils.logException(e);
			} else {
				LoggerService.INSTANCE.error("Error while running adhoc job", e);
			}
		}
		
		return Status.OK_STATUS;
	}

}
