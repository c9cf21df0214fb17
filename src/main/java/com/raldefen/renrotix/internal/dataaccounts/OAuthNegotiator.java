/*
 * Defines an Eclipse Job named "OAuth Negotiator" whose run method does no work and returns null
 * as its status.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

@SuppressWarnings({ "unused", "deprecation" })
public class OAuthNegotiator extends Job {

	public OAuthNegotiator() {
		super("OAuth Negotiator");
		
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return null;
	}
}
