/*
 * Wraps Google's OAuth authorization-code flow for an installed application, keyed by an account
 * id. The constructor builds one flow from the client secrets JSON, with a file data store in the
 * credentials folder and offline access; every other method goes through that flow. oauthInit must
 * have run for an id before getCredentials, getUserInfo or refreshAccessToken find a stored
 * credential, and clearCredentials removes it again. IO failures become SystemException; a missing
 * authorization in getCredentials becomes a BusinessException.
 */
package com.raldefen.common.gapi;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

/**
 * OAuth authorization of Google accounts for Sheets and Drive. Credentials are stored per account
 * id in the credentials folder.
 */
public class GauthService {
	/**
	 * Sheets read and write, Drive metadata read-only, and the email and profile scopes that the
	 * userinfo call needs.
	 */
	private static final List<String> SCOPES = Arrays.asList(SheetsScopes.SPREADSHEETS, DriveScopes.DRIVE_METADATA_READONLY,
			"https://www.googleapis.com/auth/userinfo.email", "https://www.googleapis.com/auth/userinfo.profile");
	private static final String USER_INFO_URL = "https://www.googleapis.com/oauth2/v3/userinfo";

	private final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
	private final HttpTransport transport;
	private final GoogleAuthorizationCodeFlow flow;

	/**
	 * @param clientSecretsJson the OAuth client of the application, in Google's client secrets format
	 */
	public GauthService(File credentialsDir, String clientSecretsJson) {
		try {
			transport = new NetHttpTransport();
			GoogleClientSecrets secrets = GoogleClientSecrets.load(jsonFactory, new StringReader(clientSecretsJson));
			// Offline access asks Google for a refresh token, which refreshAccessToken relies on
			// once the access token has expired.
			flow = new GoogleAuthorizationCodeFlow.Builder(transport, jsonFactory, secrets, SCOPES)
					.setDataStoreFactory(new FileDataStoreFactory(credentialsDir)).setAccessType("offline").build();
		} catch (Exception e) {
			throw new SystemException("Could not initialize Google authorization. " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the browser authorization for the account and stores the credential.
	 */
	public Credential oauthInit(String id, VerificationCodeReceiver receiver) {
		try {
			// authorize returns the stored credential for id when one is usable; otherwise it runs
			// the browser flow through receiver and stores the result under id.
			return new AuthorizationCodeInstalledApp(flow, receiver).authorize(id);
		} catch (IOException e) {
			throw new SystemException("Google authorization failed. " + e.getMessage(), e);
		}
	}

	private Credential loadCredential(String id) {
		try {
			// Null when nothing is stored under id; each caller decides whether that is an error.
			return flow.loadCredential(id);
		} catch (IOException e) {
			throw new SystemException("Could not read the stored Google credential. " + e.getMessage(), e);
		}
	}

	public GoogleCreds getCredentials(String name, String id) {
		Credential credential = loadCredential(id);
		if (credential == null)
			throw new BusinessException("Google Account [" + name + "] is not authorized. Please authorize it in Data Accounts.");
		return new GoogleCreds(name, id, credential, transport, jsonFactory);
	}

	/**
	 * The authorized user, or null when the account has no stored credential.
	 */
	public OauthUser getUserInfo(String id) {
		Credential credential = loadCredential(id);
		if (credential == null)
			return null;
		try {
			// The request factory sends the GET with the credential's access token; the JSON reply
			// is mapped onto the @Key fields of OauthUser.
			return transport.createRequestFactory(credential).buildGetRequest(new GenericUrl(USER_INFO_URL))
					.setParser(new JsonObjectParser(jsonFactory)).execute().parseAs(OauthUser.class);
		} catch (IOException e) {
			throw new SystemException("Could not read the Google user info. " + e.getMessage(), e);
		}
	}

	public void refreshAccessToken(String id) {
		Credential credential = loadCredential(id);
		try {
			// refreshToken returns false when no new access token could be obtained; a null
			// credential gets the same message.
			if (credential == null || !credential.refreshToken())
				throw new SystemException("Could not refresh the Google access token; please authorize the account again.");
		} catch (IOException e) {
			throw new SystemException("Could not refresh the Google access token. " + e.getMessage(), e);
		}
	}

	public void clearCredentials(String id) {
		try {
			// After deletion, getCredentials for this id fails until oauthInit runs again.
			flow.getCredentialDataStore().delete(id);
		} catch (IOException e) {
			throw new SystemException("Could not delete the stored Google credential. " + e.getMessage(), e);
		}
	}
}
