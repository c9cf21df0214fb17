/*
 * Models one saved HTTP request as a mutable bean whose setters return this, so calls can be
 * chained, and supplies a one-line display label. New instances default to GET on the data API
 * version root with JSON Content-Type and Accept headers.
 */
package com.raldefen.renrotix.internal.restexp.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.renrotix.internal.restclient.model.HttpMethod;
import com.raldefen.renrotix.internal.savedscripts.model.ScriptType;

import java.util.Map;

public class RestRequest implements JsonSerializable, UILabelProvider {
	/**
	 * Fixed to rest; there is no setter.
	 */
	private ScriptType scriptType = ScriptType.rest;
	private String name;
	private HttpMethod method = HttpMethod.GET;
	private String url = "/services/data/v${rf.version}";
	private String body;
	private Map<String, Object> headers = Dtils.mapOf("Content-Type", "application/json; charset=UTF-8", "Accept",
			"application/json");

	public RestRequest() {
	}

	/**
	 * Field initializers run before this body, so only method and url differ from the no-argument
	 * defaults.
	 */
	public RestRequest(HttpMethod method, String url) {
		this.method = method;
		this.url = url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public RestRequest setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public RestRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getBody() {
		return body;
	}

	public RestRequest setBody(String body) {
		this.body = body;
		return this;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public RestRequest setHeaders(Map<String, Object> headers) {
		this.headers = headers;
		return this;
	}

	public String getName() {
		return name;
	}

	public RestRequest setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getUILabel() {
		// Example: name "Limits", GET and url "/limits" give "Limits: GET /limits". A blank name
		// or a null method drops that part and its separator.
		return ((Dtils.isBlank(name) ? "" : name + ": ") + (method == null ? "" : method.name() + " ") + url).trim();
	}

	public ScriptType getScriptType() {
		return scriptType;
	}
}
