/*
 * Immutable holder pairing an account's display name and stored id with its OAuth credential, HTTP
 * transport and JSON factory, as built by GauthService.getCredentials; the Drive and Sheets
 * classes take one to build their API clients.
 */
package com.raldefen.common.gapi;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

/**
 * Authorized credential of one Google account, with the transport to call Google APIs.
 */
public class GoogleCreds {
	private final String name;
	/**
	 * Key under which GauthService stores the credential.
	 */
	private final String id;
	private final Credential credential;
	private final HttpTransport transport;
	private final JsonFactory jsonFactory;

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public Credential getCredential() {
		return credential;
	}

	public HttpTransport getTransport() {
		return transport;
	}

	public JsonFactory getJsonFactory() {
		return jsonFactory;
	}

	public GoogleCreds(String name, String id, Credential credential, HttpTransport transport, JsonFactory jsonFactory) {
		this.name = name;
		this.id = id;
		this.credential = credential;
		this.transport = transport;
		this.jsonFactory = jsonFactory;
	}
}
