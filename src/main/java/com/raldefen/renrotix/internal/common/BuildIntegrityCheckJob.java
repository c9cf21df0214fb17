/*
 * A hidden system job that returns at once when ReleaseInfo reports the build integrity as intact.
 * Otherwise it wakes every hour and shows an invalid-version error on the UI thread for the first
 * three wake-ups. On the fourth it exits the process with status -1, unless the job is cancelled
 * before then.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class BuildIntegrityCheckJob extends Job {

	private int elasedChecks = 0;

	public BuildIntegrityCheckJob() {
		super("Build Integrity Checker");
		setSystem(true);
	}

	protected IStatus run(IProgressMonitor monitor) {
		if (!ReleaseInfo.isBuildIntegrityFailed()) {
			return Status.OK_STATUS;
		}
		while (!monitor.isCanceled()) {
			Dtils.sleepSecs(3600L);
			elasedChecks++;
			if (elasedChecks > 3) {
				System.exit(-1);
			} else {
				Utils.syncExec(
						() -> Utils.showError("Product Version Invalid",
								"Current version of Renrotix is invalid. Please install the latest version."
										+ "\n\n" + "To get latest version, click on "
										+ "[Help -> Product Updates -> Check for Renrotix Updates] and follow instructions."));
			}
		}
		return Status.OK_STATUS;
	}

}
