/*
 * Sends an HttpRequest as a form-encoded POST and maps the JSON reply to a requested type. Each
 * call builds a fresh HttpClient from the config's timeouts and the system properties, and closes
 * it together with the response. A status outside 2xx becomes a BusinessException carrying the
 * body, and I/O failures become a SystemException.
 */
package com.raldefen.common.restclient;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends form requests with Apache HttpClient and reads JSON responses.
 */
public class DefaultRestClient {
	private final RestClientConfig config;

	public DefaultRestClient(RestClientConfig config) {
		this.config = config;
	}

	/**
	 * Posts the body parameters form-encoded and maps the JSON response. A status other than 2xx
	 * throws with the response body as message.
	 */
	public <T> T post(HttpRequest request, Class<T> responseType) {
		HttpPost post = new HttpPost(request.getUrl());
		// Headers are copied in insertion order; setHeader replaces any earlier header of the same
		// name.
		request.getHeaders().forEach(post::setHeader);
		List<NameValuePair> params = request.getBodyParams().entrySet().stream()
				.map(e -> new BasicNameValuePair(e.getKey(), e.getValue())).collect(Collectors.toList());
		post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
		// Set after the request's own headers, so it overrides any Accept the caller supplied.
		post.setHeader("Accept", "application/json");
		try (CloseableHttpClient client = newClient(); CloseableHttpResponse resp = client.execute(post)) {
			int status = resp.getStatusLine().getStatusCode();
			// A response without an entity is read as an empty string, so both the error message
			// and the mapper get a non-null body.
			String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
			// Only 200 to 299 pass; for example 204 is mapped, while 302 or 404 throw with the
			// body text.
			if (status < 200 || status >= 300)
				throw new BusinessException("HTTP " + status + " from " + request.getUrl() + ": " + body);
			return JsonMapper.INSTANCE.toObject(body, responseType);
		} catch (IOException e) {
			// The BusinessException thrown above is unchecked and not an IOException, so it leaves
			// this method unchanged rather than being wrapped here.
			throw new SystemException("Error calling " + request.getUrl() + ". " + e.getMessage(), e);
		}
	}

	/**
	 * A new client per call, closed by post's try-with-resources, so no connection outlives a
	 * single request.
	 */
	private CloseableHttpClient newClient() {
		return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(RequestConfig.custom()
				.setConnectTimeout(config.getConnectTimeoutMs()).setSocketTimeout(config.getSocketTimeoutMs()).build()).build();
	}
}
