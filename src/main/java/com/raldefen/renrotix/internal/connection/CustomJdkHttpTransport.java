package com.raldefen.renrotix.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * WSC transport over HttpURLConnection. Proxy (with basic proxy authentication), timeouts, extra
 * request headers and gzip come from the ConnectorConfig; certificate checks can be switched off
 * for all connections through setIgnoreCertErrors.
 */
public class CustomJdkHttpTransport implements Transport {

	private static volatile boolean ignoreCertErrors;

	private ConnectorConfig config;
	private HttpURLConnection conn;
	private boolean successful;

	public static void setIgnoreCertErrors(boolean ignore) {
		ignoreCertErrors = ignore;
	}

	@Override
	public void setConfig(ConnectorConfig config) {
		this.config = config;
	}

	@Override
	public OutputStream connect(String uri, String soapAction) throws IOException {
		HashMap<String, String> headers = new HashMap<>();
		headers.put("SOAPAction", "\"" + Dtils.emptyIfNull(soapAction) + "\"");
		headers.put("Content-Type", "text/xml; charset=UTF-8");
		headers.put("Accept", "text/xml");
		return connect(uri, headers);
	}

	@Override
	public OutputStream connect(String uri, HashMap<String, String> headers) throws IOException {
		return connect(uri, headers, true);
	}

	@Override
	public OutputStream connect(String uri, HashMap<String, String> headers, boolean enableCompression) throws IOException {
		conn = (HttpURLConnection) new URL(uri).openConnection(config.getProxy() == null ? Proxy.NO_PROXY : config.getProxy());
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setConnectTimeout(config.getConnectionTimeout());
		conn.setReadTimeout(config.getReadTimeout());
		if (conn instanceof HttpsURLConnection) {
			initSsl((HttpsURLConnection) conn);
		}
		if (Dtils.isNotBlank(config.getProxyUsername())) {
			String creds = config.getProxyUsername() + ":" + Dtils.emptyIfNull(config.getProxyPassword());
			conn.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8)));
		}
		if (config.getHeaders() != null) {
			config.getHeaders().forEach(conn::setRequestProperty);
		}
		if (headers != null) {
			headers.forEach(conn::setRequestProperty);
		}
		boolean gzip = enableCompression && config.isCompression();
		if (gzip) {
			conn.setRequestProperty("Content-Encoding", "gzip");
			conn.setRequestProperty("Accept-Encoding", "gzip");
		}
		OutputStream out = conn.getOutputStream();
		return gzip ? new GZIPOutputStream(out) : out;
	}

	/**
	 * Error responses (SOAP faults come with status 500) are returned too, with isSuccessful false.
	 */
	@Override
	public InputStream getContent() throws IOException {
		int code = conn.getResponseCode();
		successful = code < 400;
		InputStream in = successful ? conn.getInputStream() : conn.getErrorStream();
		if (in == null) {
			throw new IOException("No response received from " + conn.getURL() + " [" + code + "]");
		}
		return "gzip".equalsIgnoreCase(conn.getContentEncoding()) ? new GZIPInputStream(in) : in;
	}

	@Override
	public boolean isSuccessful() {
		return successful;
	}

	private void initSsl(HttpsURLConnection https) throws IOException {
		if (ignoreCertErrors) {
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				https.setSSLSocketFactory(ctx.getSocketFactory());
				https.setHostnameVerifier((host, session) -> true);
			} catch (GeneralSecurityException e) {
				throw new IOException("Could not disable certificate checks: " + e.getMessage(), e);
			}
		} else if (config.getSslContext() != null) {
			https.setSSLSocketFactory(config.getSslContext().getSocketFactory());
		}
	}
}
