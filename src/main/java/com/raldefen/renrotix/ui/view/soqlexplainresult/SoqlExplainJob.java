/*
 * Runs a SOQL explain on the given connection as a background job, numbers the returned plans, and
 * passes either the explain result or the caught exception to the consumer through Utils.syncExec.
 * The consumer takes Object, so it must tell which of the two arrived.
 */
package com.raldefen.renrotix.ui.view.soqlexplainresult;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SoqlExplainJob extends Job {

	private Connection conn;
	private String soql;
	private Consumer<Object> consumer;

	public SoqlExplainJob(Connection conn, String soql, Consumer<Object> consumer) {
		super("Explaining Soql...");
		this.conn = conn;
		this.soql = soql;
		this.consumer = consumer;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			SoqlExplain explain = conn.explainSoql(soql);
			// Plans are numbered from 1 in list order, so three plans become 1, 2 and 3.
			for(int i=0; i<explain.getPlans().size(); i++) {
				explain.getPlans().get(i).setPlanNumber(i+1);
			}
			Utils.syncExec(() -> consumer.accept(explain));
		}catch(Exception e) {
			Utils.logException(e);
			Utils.syncExec(() -> consumer.accept(e));
		}
		// OK is returned even after a failure, because the error reaches the consumer rather than
		// the job status.
		return Status.OK_STATUS;
	}

}
