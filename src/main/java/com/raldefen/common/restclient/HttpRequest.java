package com.raldefen.common.restclient;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A request to send: url, headers and form body parameters.
 */
@Getter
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
}
