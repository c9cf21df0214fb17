/*
 * Background job that fetches a connection's sobject list, requests approximate record counts, and
 * then loads full details for nine common standard objects one at a time. All work runs inside
 * connection.callJob. The loop stops with a cancel status when the user cancels or when the
 * connection is removed or disconnected.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.model.SobjectSummary;
import com.raldefen.renrotix.internal.connection.model.SobjectsList;
import com.raldefen.renrotix.internal.logger.LoggerService;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ConnectionInitialDetailsRetrieverJob extends Job {
	
	private final Connection connection;
	
	/**
	 * Matched case-insensitively against each sobject name, so an org object reported as "account"
	 * would still be picked.
	 */
	private List<String> initialDetailsObjects = Dtils.listOf("Account", "Asset", "Campaign", "Case", "Contact", "Contract", "Lead", "Opportunity", "User");

	public ConnectionInitialDetailsRetrieverJob(Connection connection) {
		super("[" + connection.getName() + "] Retrieving initial connection details");
		this.connection = connection;
		
		setPriority(Job.SHORT);
		// Not a system job, so it shows in the platform's progress UI; SHORT priority schedules it
		// ahead of long-running jobs.
		setSystem(false);
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return connection.callJob(() -> {
			// Get Sobjects List
			SobjectsList sobjects = connection.getSobjects(false);
			
			// Retrieve estimate record counts
			monitor.beginTask("Retrieving Sobject estimate record counts", IProgressMonitor.UNKNOWN);
			Dtils.runQuietly(() -> connection.getRecordCountsApproximate(monitor));

			// Get details of important objects			
			monitor.beginTask("Retrieving Sobject details", sobjects.getSobjects().size());			
			// The total work is the count of all sobjects, but worked(1) runs only for a matched
			// object fetched without error; with 800 sobjects, at most 9 of 800 units are
			// reported.
			for (SobjectSummary sobj : sobjects.getSobjects()) {
				// Checked once per sobject, before the name filter, so cancelling stops the loop
				// at the next object.
				if (isCanceled(monitor)) {					
					return Status.CANCEL_STATUS;
				}
				
				if (!Dtils.containsIgnoreCase(initialDetailsObjects, sobj.getName())) {
					continue;
				}
				
				// Waits 100 ms before each matched fetch, so nine objects add about a second.
				Dtils.sleepMs(100);
				try {
					monitor.subTask("Retrieving details of " + sobj.getName());
					connection.getSobject(sobj.getName(), false, true);
					monitor.worked(1);
				} catch (Exception e) {
					LoggerService.INSTANCE.error("Exception while retrieving details of sobject " + sobj.getName(), e);
				}
			}
			
			return Status.OK_STATUS;
		});
	}
	
	private boolean isCanceled(IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			return true;
		}
		if(connection.isRemoved() || !connection.isConnected())
			return true;
		
		return false;
	}

}
