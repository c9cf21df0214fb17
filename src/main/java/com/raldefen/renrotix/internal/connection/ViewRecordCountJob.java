/*
 * Background job that refreshes the record counts of the named sobjects, accurately or as an
 * estimate per the flag, then displays the cached counts. Any exception is passed to
 * Utils.handleException, and the job still returns OK.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.utils.Utils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ViewRecordCountJob extends Job {
	
	private final Connection conn;
	private final List<String> sobjNames;
	private boolean accurate;

	public ViewRecordCountJob(Connection conn, List<String> sobjNames, boolean accurate) {
		// For example, "Getting estimate record count of 3 sobjects".
		super("Getting " + (accurate ? "accurate" : "estimate") + " record count of " + sobjNames.size() + " sobjects");
		this.conn = conn;
		this.sobjNames = sobjNames;
		this.accurate = accurate;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			conn.refreshRecordCounts(sobjNames, accurate, monitor);
			// Display follows the refresh so it shows the new counts, and it is skipped if the
			// refresh throws.
			conn.showCachedRecordCount(sobjNames);
		} catch (Exception e) {
			Utils.handleException(e);
		}
		return Status.OK_STATUS;
	}
}
