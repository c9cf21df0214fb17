package com.raldefen.dataloader.dao.gsheet;

import com.raldefen.common.gapi.GauthService;
import com.raldefen.renrotix.internal.restclient.RenrotixEncryption;

import java.io.File;

/**
 * Google authorization inside the dataloader: it reads the credentials that the app stored for its
 * data accounts (the directory comes from the data source property gsheet_creds_dir).
 */
public class DataloaderGauthService extends GauthService {

	public DataloaderGauthService(String credentialsDir) {
		super(new File(credentialsDir), RenrotixEncryption.INSTANCE.GAUTH_APP);
	}
}
