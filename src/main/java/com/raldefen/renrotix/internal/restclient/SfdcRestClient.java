package com.raldefen.renrotix.internal.restclient;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ReleaseInfo;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.InvalidSessionException;
import com.raldefen.renrotix.internal.restclient.model.HttpMethod;
import com.raldefen.renrotix.ui.preferences.Preferences;
import com.raldefen.renrotix.ui.preferences.ProxyProvider;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client for the REST and web endpoints of one Salesforce connection. Relative urls are
 * resolved against the base url. A web client keeps cookies (the session is established through
 * frontdoor.jsp); any other client sends the session id as bearer token. A 401 response is raised as
 * InvalidSessionException so callers can log in again.
 */
public class SfdcRestClient {

	private final Connection connection;
	private final String baseUrl;
	private final boolean web;
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private final HttpClient httpClient;
	private String sessionId;

	public SfdcRestClient(Connection connection, String baseUrl, boolean web) {
		this.connection = connection;
		this.baseUrl = baseUrl;
		this.web = web;
		this.sessionId = connection.getSfdcSession().getSessionId();
		this.httpClient = createHttpClient();
	}

	public void sessionRenewed() {
		sessionId = connection.getSfdcSession().getSessionId();
		cookieStore.clear();
	}

	/**
	 * GET whose response must be successful; any status from 300 on throws HttpException. The body is
	 * read at once, so a caller that drops the response does not keep a pooled connection.
	 */
	public org.apache.http.HttpResponse httpGetResponse(String url, Map<String, Object> headers) {
		org.apache.http.HttpResponse resp = checkStatus(send("GET", url, headers, null), url);
		try {
			EntityUtils.updateEntity(resp, resp.getEntity() == null ? null : new BufferedHttpEntity(resp.getEntity()));
		} catch (IOException e) {
			throw new SystemException("Exception while reading the contents of the http response", e);
		}
		return resp;
	}

	/**
	 * Sends the request and returns the body of a successful response as text.
	 */
	public String call(String method, String url, Map<String, Object> headers, String body) {
		return new String(getResponseBodyBytes(checkStatus(send(method, url, headers, body), url)), StandardCharsets.UTF_8);
	}

	/**
	 * Sends the request and returns the response as it is, whatever its status.
	 */
	public HttpResponse execute(HttpMethod method, Map<String, Object> headers, String url, String body) {
		org.apache.http.HttpResponse apacheResp = send(method.name(), url, headers, body);
		Map<String, String> respHeaders = new HashMap<>();
		for (Header header : apacheResp.getAllHeaders()) {
			respHeaders.put(header.getName(), header.getValue());
		}
		return new HttpResponse().setStatusLine(apacheResp.getStatusLine().toString())
				.setStatusReason(apacheResp.getStatusLine().getReasonPhrase())
				.setStatusCode(apacheResp.getStatusLine().getStatusCode())
				.setHeaders(respHeaders)
				.setBody(getResponseBodyBytes(apacheResp));
	}

	public byte[] getResponseBodyBytes(org.apache.http.HttpResponse response) {
		if (response.getEntity() == null) {
			return new byte[0];
		}
		try {
			// closes the stream, which gives the connection back to the pool (also for gzip bodies)
			return EntityUtils.toByteArray(response.getEntity());
		} catch (IOException e) {
			throw new SystemException("Exception while reading the contents of the http response", e);
		}
	}

	private org.apache.http.HttpResponse send(String method, String url, Map<String, Object> headers, String body) {
		HttpEntityEnclosingRequestBase req = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return method;
			}
		};
		req.setURI(URI.create(url.startsWith("http") ? url : baseUrl + url));
		if (!web) {
			req.setHeader("Authorization", "Bearer " + sessionId);
		}
		req.setHeader("Sforce-Call-Options", "client=" + ReleaseInfo.SFDC_CLIENT_NAME);
		if (headers != null) {
			headers.forEach((key, value) -> req.setHeader(key, String.valueOf(value)));
		}
		if (Dtils.isNotBlank(body)) {
			if (!req.containsHeader("Content-Type")) {
				req.setHeader("Content-Type", "application/json;charset=UTF-8");
			}
			req.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
		}
		try {
			return httpClient.execute(req);
		} catch (UnknownHostException e) {
			throw new BusinessException("Could not connect to Salesforce server. Please check your internet connection and try again ["
					+ e.getMessage() + "]", e);
		} catch (IOException e) {
			throw new SystemException("Exception while calling " + req.getURI() + ". " + e.getMessage(), e);
		}
	}

	private org.apache.http.HttpResponse checkStatus(org.apache.http.HttpResponse resp, String url) {
		int status = resp.getStatusLine().getStatusCode();
		if (status < 300) {
			return resp;
		}
		String body = new String(getResponseBodyBytes(resp), StandardCharsets.UTF_8);
		if (status == 401) {
			throw new InvalidSessionException(body);
		}
		throw new HttpException(resp.getStatusLine() + " " + body).setStatus(status).setBody(body).setUrl(url);
	}

	private HttpClient createHttpClient() {
		RequestConfig.Builder reqConfig = RequestConfig.custom()
				.setConnectTimeout(Preferences.getConnectionTimeoutSecs() * 1000)
				.setConnectionRequestTimeout(Preferences.getConnectionTimeoutSecs() * 1000)
				.setSocketTimeout(Preferences.getReadTimeoutSecs() * 1000);
		// The program runs queries and describes of one org in parallel (ParallelExecutor), so the pool
		// allows more than the library's default of two connections per host.
		HttpClientBuilder builder = HttpClients.custom().setDefaultCookieStore(cookieStore).setMaxConnPerRoute(20)
				.setMaxConnTotal(40);

		NetworkConfig proxy = ProxyProvider.INSTANCE.getProxyInfo();
		if (proxy != null) {
			reqConfig.setProxy(new HttpHost(proxy.getProxyHost(), proxy.getProxyPort()));
			if (Dtils.isNotBlank(proxy.getProxyUsername())) {
				BasicCredentialsProvider creds = new BasicCredentialsProvider();
				creds.setCredentials(new AuthScope(proxy.getProxyHost(), proxy.getProxyPort()),
						new UsernamePasswordCredentials(proxy.getProxyUsername(), proxy.getProxyPassword()));
				builder.setDefaultCredentialsProvider(creds);
			}
		}
		if (Preferences.isIgnoreCertErrors()) {
			try {
				builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
						.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
			} catch (Exception e) {
				throw new SystemException("Could not disable certificate checks", e);
			}
		}
		return builder.setDefaultRequestConfig(reqConfig.build()).build();
	}
}
