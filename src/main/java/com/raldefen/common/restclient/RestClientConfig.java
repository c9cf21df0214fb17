package com.raldefen.common.restclient;

/**
 * Timeouts of a {@link DefaultRestClient}. Proxies come from the system properties.
 */
public class RestClientConfig {
	private int connectTimeoutMs = 30_000;
	private int socketTimeoutMs = 120_000;

	public int getConnectTimeoutMs() {
		return connectTimeoutMs;
	}

	public int getSocketTimeoutMs() {
		return socketTimeoutMs;
	}
}
