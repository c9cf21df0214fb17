/*
 * Counts the records of a named object on a named connection and reports the result in the status
 * line. The count query runs as a scheduled job, and its callback writes the message once
 * execution completes.
 */
package com.raldefen.renrotix.ui.handler;

import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.query.AbstractQueryExecutorCallback;
import com.raldefen.renrotix.internal.connection.model.query.QueryExecutor;
import com.raldefen.renrotix.internal.connection.model.query.RecordGroup;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ViewRecordsCountHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		String connectionName = event.getParameter("connection");
		String objectName = event.getParameter("objectName");

		Connection connection = ConnectionService.INSTANCE.getConnectionByName(connectionName);

		QueryExecutor executor = new QueryExecutor(connection, "select count() from " + objectName, false);

		executor.setCallback(new AbstractQueryExecutorCallback() {
			@Override
			public void queryExecutionCompleted(RecordGroup records, long timetaken) {
				// A null record group writes no status message, so the status line keeps its
				// previous text.
				if (records != null) {
					Utils.setStatusInfo(objectName + " has " + records.getSize() + " records.");
				}
			}
		});
		// execute returns right after scheduling; the status update arrives later, when the job's
		// callback runs.
		Utils.scheduleJob(executor);
		return null;
	}
}
