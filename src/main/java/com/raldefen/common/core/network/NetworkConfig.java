/*
 * Holds proxy host, port, credentials and a certificate switch as mutable fields, with each setter
 * returning the same instance so settings chain in one expression.
 */
package com.raldefen.common.core.network;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * Proxy and TLS settings handed to the HTTP and Salesforce clients. Serialized to JSON for the
 * external dataloader process.
 */
public class NetworkConfig implements JsonSerializable {

	private String proxyHost;
	/**
	 * Zero when never set, since an int field cannot be null.
	 */
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	/**
	 * False unless set to true.
	 */
	private boolean ignoreCertErrors;

	public String getProxyHost() {
		return proxyHost;
	}

	public NetworkConfig setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
		return this;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Not validated: any int, negative ones included, is stored as given.
	 */
	public NetworkConfig setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
		return this;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public NetworkConfig setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
		return this;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public NetworkConfig setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
		return this;
	}

	public boolean isIgnoreCertErrors() {
		return ignoreCertErrors;
	}

	public NetworkConfig setIgnoreCertErrors(boolean ignoreCertErrors) {
		this.ignoreCertErrors = ignoreCertErrors;
		return this;
	}
}
