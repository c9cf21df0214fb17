/*
 * Collects a target url plus headers and form parameters, kept in insertion order; the chaining
 * setters overwrite a repeated name. DefaultRestClient reads the live maps when posting.
 */
package com.raldefen.common.restclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to send: url, headers and form body parameters.
 */
public class HttpRequest {
	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, String> bodyParams = new LinkedHashMap<>();

	public HttpRequest(String url) {
		this.url = url;
	}

	public HttpRequest header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public HttpRequest bodyParam(String name, String value) {
		bodyParams.put(name, value);
		return this;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Live map; changes made through it affect what is sent.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map<String, String> getBodyParams() {
		return bodyParams;
	}
}
