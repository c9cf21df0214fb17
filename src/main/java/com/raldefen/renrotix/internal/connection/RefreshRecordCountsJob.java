/*
 * Background job that refreshes a connection's record counts, accurate or estimated, and then
 * opens the objects editor for that connection.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RefreshRecordCountsJob extends Job {

	private Connection conn;
	private boolean accurate;

	public RefreshRecordCountsJob(Connection conn, boolean accurate) {
		// The job name shows the mode and the connection, e.g. accurate false on connection Dev
		// gives "Refreshing estimate Record Counts in Dev". The license check runs at
		// construction, before the job is scheduled.
		super("Refreshing " + (accurate ? "accurate" : "estimate") + " Record Counts in " + conn.getName());
		this.conn = conn;
		this.accurate = accurate;
		// checks that the license allows mass record counts
		LicenseLimits.instance.ensureMassRecordsCountEnabled();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// The monitor is handed down so the refresh can report progress, and the editor opens only
		// after the refresh returns.
		conn.refreshRecordCounts(accurate, monitor);
		// The editor is opened through Utils.syncExec and not directly from the job's worker
		// thread.
		Utils.syncExec(() -> Utils.openObjectsEditor(conn,false));

		return Status.OK_STATUS;
	}

}
