/*
 * Loads describe details for a list of sobject names in a background Eclipse job and passes the
 * collected results to a callback. The monitor gets one unit of work per name. Names whose lookup
 * throws are skipped, so the callback list can be shorter than the input, and it keeps the input
 * order.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Reads the details of the given sobjects in the background
 * 
 *
 */
public class SobjectDetailsReaderJob extends Job {

	private final Connection conn;
	private final List<String> sobjects;
	private Consumer<List<SobjectDetails>> onSuccess;
	
	public SobjectDetailsReaderJob(Connection conn, List<String> sobjects, Consumer<List<SobjectDetails>> onSuccess) {
		super("Retrieving details of " + sobjects.size() + " sobjects");
		this.conn = conn;
		this.sobjects = sobjects;
		this.onSuccess = onSuccess;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		// Total work equals the number of names, which matches the single worked(1) call made per
		// name in the finally block.
		monitor.beginTask(null, sobjects.size());
		
		List<SobjectDetails> details = new ArrayList<>();
		sobjects.forEach(sobject -> {
			try {
				details.add(conn.getSobject(sobject, monitor));
				
			} catch (Exception e) {
				// sobjects that fail to load are skipped
			} finally {
				monitor.worked(1);
			}
		});
		
		// The callback runs on the job's thread, and the job reports OK even when every lookup
		// failed.
		onSuccess.accept(details);
		return Status.OK_STATUS;
	}

}
