/*
 * Provides the single GauthService for the app, storing Google credentials in the workspace's
 * credentials directory with the app's OAuth client settings. Token refresh is wrapped in a
 * progress dialog, and any SystemException is carried back to the caller. A DataAccount overload
 * takes the account's name and id for credential lookup.
 */
package com.raldefen.renrotix.internal.dataaccounts;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.gapi.GauthService;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.renrotix.internal.restclient.RenrotixEncryption;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;

public class RenrotixGauthService extends GauthService {

	public static RenrotixGauthService instance = new RenrotixGauthService();
	
	private RenrotixGauthService() {
		super(new File(WorkspaceManager.INSTANCE.getGoogleCredentialsDir()),RenrotixEncryption.INSTANCE.GAUTH_APP);
	}

	@Override
	public void refreshAccessToken(String id) {
		// The exception is captured inside the lambda and rethrown after runInProgressDialog
		// returns, so the caller of refreshAccessToken still receives it.
		AtomicReference<SystemException> exRef = new AtomicReference<SystemException>();
		
		Utils.runInProgressDialog("Refreshing Google Account Access Token...", IProgressMonitor.UNKNOWN, 
				monitor -> {
					try {
						super.refreshAccessToken(id);
					} catch (SystemException e) {
						exRef.set(e);
					}
		});
		
		if(exRef.get() != null) {
			throw exRef.get();
		}
	}

	/**
	 * Reads the name and id from the account; a null account throws NullPointerException here.
	 */
	public GoogleCreds getCredentials(DataAccount account) {
		return getCredentials(account.getName(), account.getId());
	}
	
}
