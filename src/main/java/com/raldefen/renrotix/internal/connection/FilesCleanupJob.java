/*
 * Deletes old entries from the common temp directory in the background. When the job runs, it
 * lists the directory once and deletes every top-level entry whose last-modified time is more than
 * seven days old. It returns early with a cancel status if the monitor is canceled.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Startup housekeeping: deletes entries of the common temp dir that were not modified for a week.
 */
public class FilesCleanupJob extends Job {

	private static final long MAX_AGE_MS = TimeUnit.DAYS.toMillis(7);

	public FilesCleanupJob() {
		super("Cleaning up temporary files...");
		// A system job is hidden from the normal progress views. DECORATE is the lowest job
		// priority, so this job yields to user work.
		setSystem(true);
		setPriority(Job.DECORATE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// listFiles returns null when the directory is missing or unreadable. The null check turns
		// that case into a plain OK status.
		File[] files = new File(WorkspaceManager.INSTANCE.getCommonTempDir()).listFiles();
		if (files != null) {
			long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
			for (File file : files) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// Each entry is judged by its own timestamp, and deleteQuietly removes a directory
				// whole while ignoring failures. Example: a run on day 10 gives a cutoff of day 3,
				// so an entry last touched on day 2 is deleted.
				if (file.lastModified() < cutoff) {
					FileUtils.deleteQuietly(file);
				}
			}
		}
		return Status.OK_STATUS;
	}
}
