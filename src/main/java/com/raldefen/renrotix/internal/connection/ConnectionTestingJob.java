/*
 * Tries a login with details that are not yet saved, under the fixed name "New Connection", and
 * hands the result or the exception to the given consumers on the UI thread through syncExec.
 * OAuth goes through loginOAuthInit; every other auth type goes through loginCredentials with the
 * password.
 */
package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.model.AuthType;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ConnectionTestingJob extends Job {

	private Consumer<Object> successRunnable;
	private Consumer<Exception> failureRunnable;
	private String username;
	private String password;
	/**
	 * Sandbox is only an initial value; the constructor always overwrites it.
	 */
	private OrgType orgType = OrgType.sandbox;
	private String version;
	private boolean oauthPrompt;
	private AuthType authType;

	public ConnectionTestingJob(AuthType authType, boolean oauthPrompt, String username, String password, OrgType orgType, String version, Consumer<Object> successRunnable, Consumer<Exception> failureRunnable) {
		super("Testing Connection...");
		this.authType = authType;
		this.oauthPrompt = oauthPrompt;
		this.username = username;
		this.password = password;
		this.orgType = orgType;
		this.version = version;
		this.successRunnable = successRunnable;
		this.failureRunnable = failureRunnable;

		setPriority(Job.SHORT);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Connecting...", IProgressMonitor.UNKNOWN);
		LoginHandler loginHandler = new LoginHandler();
		Object loginResp = null;
		try {
			if (authType == AuthType.oauth) {
				loginResp = loginHandler.loginOAuthInit(monitor, oauthPrompt, "New Connection", username, orgType, version);
			} else {
				loginResp = loginHandler.loginCredentials("New Connection", username, password, orgType, version);
			}
			// loginResp is reassigned, so the lambda cannot capture it; this effectively final
			// copy can.
			Object response = loginResp;
			Utils.syncExec(() -> successRunnable.accept(response));
		} catch (Exception e) {
			Utils.syncExec(() -> failureRunnable.accept(e));
		}
		// OK is returned even on failure, since the failure is reported through failureRunnable
		// instead.
		return Status.OK_STATUS;
	}
}
