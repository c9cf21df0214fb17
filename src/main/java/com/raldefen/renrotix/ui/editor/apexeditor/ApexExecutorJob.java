/*
 * Background job that sends one block of Apex over a connection with the given debug log levels
 * and hands the outcome back through consumers. Success passes the response, stamped with elapsed
 * milliseconds, to the success consumer; any exception goes to the error consumer together with a
 * response built from the apex text and the elapsed time. Both paths return OK status, so failures
 * surface only through the error consumer.
 */
package com.raldefen.renrotix.ui.editor.apexeditor;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexContext;
import com.raldefen.renrotix.internal.connection.model.ExecuteApexResponse;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.editor.apexeditor.model.DebugLogLevels;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ApexExecutorJob extends Job {
	private final Connection connection;
	private final String apex;
	private final Consumer<ExecuteApexContext> successConsumer;
	private final BiConsumer<ExecuteApexContext, Throwable> errorConsumer;
	private final DebugLogLevels logLevels;
	/**
	 * Epoch milliseconds taken at the start of run; both the success and failure timings subtract
	 * it.
	 */
	private long start = 0;

	public ApexExecutorJob(Connection connection, Consumer<ExecuteApexContext> successConsumer, //
			BiConsumer<ExecuteApexContext, Throwable> errorConsumer, //
			String apex, DebugLogLevels logLevels) {

		super("Executing Anonymous Apex...");

		this.connection = connection;
		this.successConsumer = successConsumer;
		this.errorConsumer = errorConsumer;
		this.apex = apex;
		this.logLevels = logLevels;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Executing Anonymous Apex", 1);
		start = System.currentTimeMillis();

		try {
			ExecuteApexResponse resp = connection.executeApex(apex, logLevels, true);
			// Elapsed time covers the whole executeApex call and is narrowed to int, e.g. a call
			// taking one and a half seconds records 1500.
			resp.setTimeTaken((int) (System.currentTimeMillis() - start));
			// The consumers update SWT widgets, so they are run through Utils.syncExec instead of
			// being called directly on this worker thread.
			Utils.syncExec(successConsumer, new ExecuteApexContext(connection, resp));
			return Status.OK_STATUS;
		} catch (Exception e) {
			ExecuteApexResponse resp = new ExecuteApexResponse(apex, null);
			resp.setTimeTaken((int) (System.currentTimeMillis() - start));
			Utils.syncExec(() -> errorConsumer.accept(new ExecuteApexContext(connection, resp), e));
			// OK is returned even on failure, so the job framework reports no error of its own;
			// the error consumer does the reporting.
			return Status.OK_STATUS;
		}
	}

}
