/*
 * Logs a connection in on a background job, either through OAuth or with a password taken from
 * storage or asked for in a dialog and retried until login succeeds or the user gives up. run
 * starts the task and delegates to runInternal, which flags the connection as being connected and
 * publishes an update event before and after the attempt. The status field carries the dialog's
 * cancel result from the UI thread back to the job thread.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.event.EventService;
import com.raldefen.renrotix.internal.event.Events;
import com.raldefen.renrotix.internal.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

@SuppressWarnings({"restriction"})
public class ConnectionLoginJob extends Job {

	private Connection connection = null;
	private int status;
	private Runnable successRunnable;
	private Runnable failureRunnable; 
	private boolean reconnect;

	public ConnectionLoginJob(Connection connection) {
		this(connection, false, null, null);
	}

	public ConnectionLoginJob(Connection connection, Runnable successRunnable, Runnable failureRunnable) {
		this(connection, false, successRunnable, failureRunnable);
	}

	public ConnectionLoginJob(Connection connection, boolean reconnect, Runnable successRunnable, Runnable failureRunnable) {
		// The name reads either "Session Timedout. Reconnecting to '…'..." or "Connecting to
		// '…'...", both sharing the "onnecting" suffix.
		super((reconnect ? "Session Timedout. Rec" : "C") + "onnecting to '" + connection.getName() + "'...");
		this.connection = connection;
		this.reconnect = reconnect;
		this.successRunnable = successRunnable;
		this.failureRunnable = failureRunnable;

		setPriority(Job.SHORT);
		// With this rule, another job holding a rule for an equal connection cannot run while this
		// connection is flagged as being connected.
		setRule(new ConnectionScheduledRule(connection));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Connecting to " + connection.getName() + "...", IProgressMonitor.UNKNOWN);	
		try {
			runInternal(monitor, true);
		} catch (Exception e) {
			Utils.handleException(e);
		}
		// OK is returned even after an exception, because the exception has already been handled
		// above.
		return Status.OK_STATUS;
	}
	
	public IStatus runInternal(IProgressMonitor monitor, boolean fireEvents) {
		connection.setBeingConnected(true);
		EventService.instance.publish(Events.Entity_Updated, connection);

		try {
			// Reset so a cancel recorded by an earlier run of this job does not end this one at
			// once.
			status = 0;
			String errorMessage = null;
			while (true) {
				// OAuth based login
				if (connection.isOauthAuth()) {
					try {
						connection.login(monitor, reconnect, fireEvents);
						Utils.execAsync(successRunnable);
						break;
					} catch (Exception e) {
						Utils.handleException(e);
						return cancelOperation(monitor);
					}
				} 
				// Password/Token based login
				else {
					String password = getConnectionPassword(connection, errorMessage);
					if (StringUtils.isEmpty(password)) {
						return cancelOperation(monitor);
					}
					
					try {
						connection.login(monitor, reconnect, fireEvents);
						ConnectionService.INSTANCE.setPassword(connection, password);

						if(successRunnable != null)
							Utils.syncExec(successRunnable);
						break;
					} catch (InvalidCredentialsException e) {
						errorMessage = e.getMessage();
						// The rejected password is cleared from storage so the next pass opens the
						// dialog with this error message.
						ConnectionService.INSTANCE.setPassword(connection, null);
						continue;
					} catch (Exception e) {
						Utils.handleException(e);
						return cancelOperation(monitor);
					} 
				}
			}
		} finally {
			// Runs on every exit, including the cancel returns, so the connection is never left
			// flagged as being connected.
			this.connection.setBeingConnected(false);
			EventService.instance.publish(Events.Entity_Updated, this.connection);
		}

		return Status.OK_STATUS;
	}

	// With no error, a non-blank stored password is used directly; otherwise, or after a failed
	// try, the dialog is shown and the stored value is read again.
	private String getConnectionPassword(Connection connection, String errorMessage) {
		if (StringUtils.isEmpty(errorMessage)) {
			String password = ConnectionService.INSTANCE.getPassword(connection.getConnConfig());
			if(Dtils.isNotBlank(password))
				return password;
		}
		
		showPasswordDialog(errorMessage);

		// 8 marks that the user cancelled the password dialog
		if (status == 8)
			return null;

		return ConnectionService.INSTANCE.getPassword(connection.getConnConfig());
	}
	
	private void showPasswordDialog(String message) {
		Utils.getDisplay().syncExec(() -> {
			UsernamePasswordDialog dialog = new UsernamePasswordDialog(Utils.getMainShell(), connection.getConnConfig(), message);
			if (Utils.isCancel(dialog.open())) {
				// Written on the UI thread and read by getConnectionPassword on the job thread
				// after syncExec returns.
				status = 8;
				return;
			}
		});
	}
	

	private IStatus cancelOperation(IProgressMonitor monitor) {
		Utils.syncExec(failureRunnable);
		monitor.setCanceled(true);
		return Status.CANCEL_STATUS;
	}
}
