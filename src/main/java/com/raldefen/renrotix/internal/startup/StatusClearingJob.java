/*
 * Defines a system job, hidden from the user, whose run method returns an OK status at once
 * without doing any work.
 */
package com.raldefen.renrotix.internal.startup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class StatusClearingJob extends Job {

	private boolean cancelled;

	public StatusClearingJob() {
		super("Status Clearing Job");
		setUser(false);
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}
}
